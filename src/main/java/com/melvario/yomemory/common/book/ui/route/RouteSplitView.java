/*
 * Shows a route on a map where the user picks split points, with an edit box that appears once
 * points exist and a button that confirms the split through RouteSplitPage. The constructor wires
 * a MapControlsPresenter to a delegate that reads the page's map fragment. createView inflates the
 * layout, attaches the presenter and looks up the edit views. onModelEvent refreshes the map and
 * sets the edit box visibility, so createView must run before it.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.map.MapControlsPresenter;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.UpdatePolicy;

import java.util.List;

import org.melvario.location.ProviderLocation;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;

/**
 * Map view for choosing split points; map updates, location and locate are disabled.
 */
public class RouteSplitView extends FragmentView<RouteSplitModel> {
    /**
     * Created once per view instance and attached to the view built by createView.
     */
    private final MapControlsPresenter mapController;
    /**
     * Set in createView and null until it runs.
     */
    private View editBox;
    private ImageView editButton;

    public RouteSplitView(@NonNull final RouteSplitPage page) {
        super(page);
        mapController = new MapControlsPresenter(this, new MapControlsPresenter.Delegate() {
            @Nullable
            @Override
            public MapTangramFragment getLayer() {
                // page.mapBox is read on each call, so the presenter gets whatever fragment the
                // page holds at that moment, possibly null.
                return page.mapBox;
            }

            @NonNull
            @Override
            public UpdatePolicy getMode() {
                return UpdatePolicy.DISABLE;
            }

            @Override
            public int getLayerIndex() {
                // A view id is returned as the layer index.
                return R.id.route_split_button_box;
            }

            @Nullable
            @Override
            public ProviderLocation getLocation(final boolean smooth) {
                // With no location supplied, the presenter has no current position to show on this
                // page.
                return null;
            }

            @Nullable
            @Override
            public List<EncryptedBook> getBooks() {
                // Returning null means no book layers are supplied to the presenter.
                return null;
            }

            @Override
            public boolean isLocked() {
                return false;
            }

            @Override
            public boolean isLocateEnabled() {
                return false;
            }

            @Override
            public void onMenuClick() {
            }
        });
    }

    @Override
    public ViewGroup createView(@NonNull final LayoutInflater inflater, final ViewGroup container) {
        // The layout is inflated with a null root and attachToRoot false, so container is unused
        // and the root's layout params are not applied.
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.route_splite_page, null, false);
        mapController.attach(view);
        editBox = findView(view, R.id.route_split_edit_box);
        editButton = findView(view, R.id.route_split_edit_btn);
        // Confirming goes through the owning page; a click after the page has lost its owner does
        // nothing.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RouteSplitPage page = (RouteSplitPage) getOwner();
                if (page == null) {
                    return;
                }
                page.confirmSplit();
            }
        });
        return view;
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        // Events arriving after the page has lost its owner are ignored.
        final RouteSplitPage page = (RouteSplitPage) getOwner();
        if (page == null) {
            return;
        }
        final RouteSplitModel model = getModel();
        // The map is refreshed on every event, whatever its type, before the edit box is updated.
        mapController.refresh();
        // The edit box is shown only while at least one split point is chosen.
        if (model.getSplitPoints().isEmpty()) {
            editBox.setVisibility(View.GONE);
        } else {
            editBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
    }
}
