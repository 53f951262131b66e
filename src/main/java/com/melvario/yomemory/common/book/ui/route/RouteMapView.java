/*
 * Map page for a route edit model, showing map controls in a layout inflated without a parent. A
 * MapControlsPresenter is attached to the inflated view. Its delegate reads the map layer from the
 * owning RouteMapPage and keeps updates disabled. It also supplies no location and no books,
 * reports the map as unlocked, disables locate and ignores menu clicks. Each model event refreshes
 * those controls.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.map.MapControlsPresenter;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.UpdatePolicy;

import java.util.List;

import org.melvario.location.ProviderLocation;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;

public class RouteMapView extends FragmentView<RouteEditModel> {
    private final MapControlsPresenter mapController;

    public RouteMapView(@NonNull final RouteMapPage page) {
        super(page);
        mapController = new MapControlsPresenter(this, new MapControlsPresenter.Delegate() {
            @Nullable
            @Override
            public MapTangramFragment getLayer() {
                // Read on each call, so the delegate sees the page's current mapBox, which may be
                // null.
                return page.mapBox;
            }

            @NonNull
            @Override
            public UpdatePolicy getMode() {
                return UpdatePolicy.DISABLE;
            }

            @Override
            public int getLayerIndex() {
                // The value returned as the layer index is the view id of the route button box.
                return R.id.route_button_box;
            }

            @Nullable
            @Override
            public ProviderLocation getLocation(final boolean smooth) {
                return null;
            }

            @Nullable
            @Override
            public List<EncryptedBook> getBooks() {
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
        // With a null root and no attach, the XML root's layout params are not resolved against
        // container.
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.route_map, null, false);
        // Attaching here gives the later refresh in onModelEvent a view to work on.
        mapController.attach(view);
        return view;
    }

    /**
     * Nothing happens once the page has no owner; otherwise the owner's toolbar title follows the
     * model (its releaseView sets it) before the map controls refresh.
     */
    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        final RouteMapPage page = (RouteMapPage) getOwner();
        if (page == null) {
            return;
        }
        page.releaseView();
        mapController.refresh();
    }

    @Override
    public void onDestroyView() {
    }
}
