/*
 * Map refill logic shared by both nearby pages. fillMap returns null when the page's model is not
 * NORMAL, when its location is unusable (after showing a toast) or when no map is given. Otherwise
 * it acts only when the location change flag is set: it clears the map layers, sets the initial
 * camera and returns true with the bound builder. With no location change it returns false with no
 * builder. On every path the selection change state and the location, yo, track and photo flags
 * are cleared and the page is notified.
 */
package com.melvario.yomemory.common.nearby;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.map.BaseMapPage;
import com.melvario.yomemory.common.book.ui.map.BookItemMapPage;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapBound.MapBoundBuilder;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.position.MapUpdate.MapUpdateBuilder;

import org.melvario.location.ProviderLocation;
import org.melvario.model.MapEntry;
import org.melvario.mvc.Model;
import org.melvario.ui.UiUtil;

class NearbyMapHelper {

    @NonNull
    final BookItemMapPage<?, ?, ?, ?> mapPage;

    NearbyMapHelper(@NonNull final BookItemMapPage<?, ?, ?, ?> mapPage) {
        this.mapPage = mapPage;
    }

    /**
     * Fills the map around the current location.
     *
     * @return null if nothing can be shown, else whether the map was refilled and its bound builder.
     */
    public MapEntry<Boolean, MapBoundBuilder> fillMap(@Nullable final MapTangramFragment map) {
        // The page's model must be a BaseMapPage. This cast sits outside the try, so a failure
        // here skips the flag reset.
        final BaseMapPage<?, ?> model = (BaseMapPage<?, ?>) this.mapPage.getModel();
        try {
            if (Model.LoadState.NORMAL != model.getStatus()) {
                return null;
            }
            final ProviderLocation location = model.getLocation();
            if (ProviderLocation.isUnusable(location)) {
                UiUtil.showToast(R.string.location_failed);
                return null;
            }
            if (map == null) {
                return null;
            }
            final MapTangramModel tangramModel = map.getModel();
            if (model.isChanged(BaseMapPage.LOCATION_CHANGE_FLAG)) {
                model.clearChangeFlags(BaseMapPage.LOCATION_CHANGE_FLAG);
                tangramModel.clearLayers();

                final MapBoundBuilder boundBuilder;
                final MapUpdate mapUpdate;
                // With no data, the bound holds only the current point and the camera centers
                // there at zoom 10.
                if (model.isEmpty()) {
                    boundBuilder = new MapBoundBuilder();
                    boundBuilder.includeLonLat(location.getLongitude(), location.getLatitude());
                    mapUpdate = new MapUpdateBuilder().setCenter(
                            location).setZoom(10.0F).build();
                } else {
                    // Otherwise layers are built and the bound is taken from them and the
                    // location. If no builder comes back, the camera falls back to centering at
                    // zoom 10 and the entry carries a null builder.
                    boundBuilder = this.mapPage.buildMapLayers(true);
                    if (boundBuilder != null) {
                        final MapBound mapBound = boundBuilder.buildFromLocation(location);
                        mapUpdate = new MapUpdateBuilder().setBound(mapBound).build();
                    } else {
                        mapUpdate = new MapUpdateBuilder().setCenter(
                                location).setZoom(10.0F).build();
                    }
                }
                tangramModel.setInitialStatus(mapUpdate);
                return MapEntry.of(true, boundBuilder);
            }
            return MapEntry.of(false, (MapBoundBuilder) null);
        } finally {
            // always reset the change flags, whatever the outcome
            model.getPickState().getSelection().resetChanged();
            model.clearChangeFlags(BaseMapPage.LOCATION_CHANGE_FLAG);
            model.clearChangeFlags(BaseMapPage.YO_CHANGE_FLAG);
            model.clearChangeFlags(BaseMapPage.TRACK_CHANGE_FLAG);
            model.clearChangeFlags(BaseMapPage.PHOTO_CHANGE_FLAG);
            this.mapPage.notifyChange("fillMapTangram");
        }
    }

}
