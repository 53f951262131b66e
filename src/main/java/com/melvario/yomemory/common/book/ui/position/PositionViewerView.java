/*
 * Read-only map view of a position page. It inflates map_point_fragment, shows the original
 * position's address or a placeholder, and passes a tap on the map area to the page's
 * jumpToLocation. The map controls take their mode and lock state from the model and start a
 * "MANUAL" location request through the page. Each model event updates the address and refreshes
 * the controls, then calls onFirstShow once, marking the model shown, or otherwise onUpdate;
 * subclasses override these hooks.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.map.MapControlsPresenter;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.UpdatePolicy;

import java.util.List;

import org.melvario.location.Position3D;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model.BaseEvent;
import org.melvario.util.ObjectUtils;

class PositionViewerView<M extends PositionPage> extends FragmentView<M> {

    private View mapView;
    private TextView addressText;

    public PositionViewerView(@NonNull final PositionViewerPage<M, ?> page) {
        super(page);
        // The delegate reads the model at each call, so mode and lock state follow the model's
        // current values. Locate is disabled and no books are listed.
        mapHelper = new MapControlsPresenter(this, new MapControlsPresenter.Delegate() {
            @Override
            @NonNull
            public UpdatePolicy getMode() {
                return getModel().getMapMode();
            }

            @Override
            public boolean isLocked() {
                return getModel().isLocating();
            }

            @Override
            public boolean isLocateEnabled() {
                return false;
            }

            @Override
            @Nullable
            public ProviderLocation getLocation(boolean lastKnown) {
                return page.beginLocation("MANUAL", lastKnown);
            }

            @Override
            public int getLayerIndex() {
                return R.id.map_point_button_box;
            }

            @Override
            @Nullable
            public MapTangramFragment getLayer() {
                return page.mapFragment;
            }

            @Override
            @Nullable
            public List<EncryptedBook> getBooks() {
                return null;
            }

            @Override
            public void onMenuClick() {

            }
        });
    }

    @Override
    public void onDestroyView() {
    }

    private final MapControlsPresenter mapHelper;

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent and without attaching, so the caller places the returned view.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.map_point_fragment, null, false);

        addressText = (TextView) findView(v, R.id.map_point_address_text);

        mapView = findView(v, R.id.map_point_outer_map);

        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PositionViewerPage page = getOwner();
                if (page == null) return;

                page.jumpToLocation();
            }
        });

        mapHelper.attach(v);

        return v;
    }

    @Override
    public void onModelEvent(BaseEvent event) {
        final PositionViewerPage page = getOwner();
        if (page == null) return;

        final PositionPage model = getModel();

        final Position3D position = model.getOwner();

        // A null or empty address shows the placeholder string.
        if (ObjectUtils.isEmpty(position.getAddress())) {
            addressText.setText(R.string.location_attribute_address_empty);
        } else {
            addressText.setText(position.getAddress());
        }

        mapHelper.refresh();

        // markShown runs after onFirstShow so that later events go to onUpdate. PositionEditorView
        // replaces this whole method with its own onModelEvent.
        if (model.isFirstShow()) {
            onFirstShow();
            model.markShown();
        } else {
            onUpdate();
        }
    }

    protected void onFirstShow() {
    }

    protected void onUpdate() {
    }

}
