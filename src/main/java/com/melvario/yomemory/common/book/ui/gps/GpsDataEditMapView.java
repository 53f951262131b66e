/*
 * A fragment view for editing the points of a route or track on a map. It inflates a layout chosen
 * by the subclass, attaches the map controls presenter to it, and wires the cancel, remove and
 * save buttons to the owning page. On each model event it refreshes the map controls and shows
 * either the hint box (run mode NONE) or the button box (ADD or EDIT). The remove button is hidden
 * while a point is being added.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.map.MapControlsPresenter;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.UpdatePolicy;

import org.melvario.location.ProviderLocation;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;

import java.util.List;

public abstract class GpsDataEditMapView<T extends GpsItem>
        extends FragmentView<GpsDataEditModel<T>>
{

    private final MapControlsPresenter mapPlug;
    private View hintBox;
    private View buttonBox;
    private View editButton;
    private View removeButton;
    private View cancelButton;

    @SuppressWarnings("ConstantConditions")
    public GpsDataEditMapView(@NonNull final GpsDataEditMapPage page) {
        super(page);
        // The delegate turns off most map features: no menu action, UpdatePolicy.DISABLE, no
        // locate, not locked, no books and no location. It supplies only the page's map fragment
        // as the layer and the button box id as the layer index.
        mapPlug = new MapControlsPresenter(this, new MapControlsPresenter.Delegate() {
            @Override
            public void onMenuClick() {
            }

            @NonNull
            @Override
            public UpdatePolicy getMode() {
                return UpdatePolicy.DISABLE;
            }

            @Nullable
            @Override
            public MapTangramFragment getLayer() {
                return page.mapFragment;
            }

            @Override
            public int getLayerIndex() {
                return R.id.geo_data_edit_map_button_box;
            }

            @Override
            public boolean isLocateEnabled() {
                return false;
            }

            @Override
            public boolean isLocked() {
                return false;
            }

            @Nullable
            @Override
            public List<EncryptedBook> getBooks() {
                return null;
            }

            @Nullable
            @Override
            public ProviderLocation getLocation(final boolean allowLast) {
                return null;
            }
        });
    }

    @Override
    public ViewGroup createView(
            @NonNull final LayoutInflater layoutInflater, final ViewGroup group) {
        // Inflated without a parent, so the root is not attached here and its XML layout params
        // are not resolved against group.
        final ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(
                getLayoutId(), null, false);

        mapPlug.attach(viewGroup);

        // The starting visibility matches run mode NONE (hint shown, buttons hidden) until the
        // first model event sets it.
        hintBox = viewGroup.findViewById(R.id.geo_data_edit_hint_box);
        hintBox.setVisibility(View.VISIBLE);
        buttonBox = viewGroup.findViewById(R.id.geo_data_edit_button_box);
        editButton = viewGroup.findViewById(R.id.geo_data_edit_button_edit);
        removeButton = viewGroup.findViewById(R.id.geo_data_edit_button_remove);
        cancelButton = viewGroup.findViewById(R.id.geo_data_edit_button_cancel);
        buttonBox.setVisibility(View.GONE);

        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Once the page is gone, getOwner returns null and the click is ignored.
                final GpsDataEditMapPage page = getOwner();
                if (page == null) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.geo_data_edit_button_cancel:
                        // Cancel resets the edit on the page and then sends a change notification
                        // tagged "onMarkerDragEnd". Remove and save are handed entirely to the
                        // page.
                        page.resetEdit();
                        page.notifyChange("onMarkerDragEnd");
                        break;
                    case R.id.geo_data_edit_button_remove:
                        page.doRemove();
                        break;
                    case R.id.geo_data_edit_button_edit:
                        page.doSave();
                        break;
                    default:
                        break;
                }
            }
        };

        this.editButton.setOnClickListener(onClickListener);
        this.removeButton.setOnClickListener(onClickListener);
        this.cancelButton.setOnClickListener(onClickListener);

        return viewGroup;
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        final GpsDataEditMapPage page = getOwner();
        if (page == null) {
            return;
        }
        final GpsDataEditModel model = getModel();
        // The map controls are refreshed on every event, whatever the run mode.
        mapPlug.refresh();
        if (GpsDataEditModel.RunMode.NONE == model.getRunMode()) {
            hintBox.setVisibility(View.VISIBLE);
            buttonBox.setVisibility(View.GONE);
        } else {
            hintBox.setVisibility(View.GONE);
            buttonBox.setVisibility(View.VISIBLE);
        }

        // ADD hides remove and EDIT shows it. NONE leaves its visibility as it was, since the
        // whole button box is hidden then.
        switch (model.getRunMode()) {
            case ADD:
                removeButton.setVisibility(View.GONE);
                break;
            case EDIT:
                removeButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
    }

    /**
     * The layout must contain the hint box, the button box and the three button ids looked up in
     * createView. Otherwise findViewById returns null and the following setVisibility or
     * setOnClickListener calls fail.
     */
    protected abstract int getLayoutId();
}
