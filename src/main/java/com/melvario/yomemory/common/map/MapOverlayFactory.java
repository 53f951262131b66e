/*
 * Abstract bridge between generic layer items and a concrete map engine's overlays. Subclasses
 * supply the engine-specific pieces: location mode and updates, refreshing, layer engines, and the
 * three overlay builders. The final createOverlay picks one of those builders from the runtime
 * type of the layer item it is given.
 */
package com.melvario.yomemory.common.map;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.map.layer.LayerItem;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.StyledLayerItem;
import com.melvario.yomemory.common.map.layer.TextItem;

import org.melvario.location.ProviderLocation;
import org.melvario.model.DrawableDescriptor;

/**
 * map overlay factory.
 */
public abstract class MapOverlayFactory<LatLon, Status> {
    /**
     * Takes one of the five LocationMode values declared at the end of this class.
     */
    public abstract void setLocationMode(@NonNull final LocationMode locationMode);

    public abstract boolean isEnabled();

    public abstract void refresh();

    @Nullable
    public abstract ConfigItem createLayerEngine(@NonNull final Context context,
                                                 @NonNull final MapLayerItem<?, ?> engineLayer);

    /**
     * Checks the item's type in a fixed order and uses the first match: MarkerLayerItem goes to
     * createBaseOverlay, the only builder given the context; StyledLayerItem goes to
     * createMarkerOverlay; TextItem goes to createTrackOverlay. Any other type returns null, so
     * callers must handle a null overlay.
     */
    @Nullable
    public final MapLayerItem createOverlay(@NonNull final Context context,
                                            final int level, @NonNull final LayerItem layer,
                                            final boolean reset) {

        if (MarkerLayerItem.class.isInstance(layer)) {
            return createBaseOverlay(context, level, (MarkerLayerItem) layer, reset);
        } else if (StyledLayerItem.class.isInstance(layer)) {
            return createMarkerOverlay(level, (StyledLayerItem) layer, reset);
        } else if (TextItem.class.isInstance(layer)) {
            return createTrackOverlay(level, (TextItem) layer, reset);
        }
        return null;
    }

    public abstract void updateLocation(@NonNull final Context context,
                                        @NonNull final ProviderLocation location,
                                        @NonNull final DrawableDescriptor ic_location);

    /**
     * Called only from createOverlay for MarkerLayerItem input, with the same context, level and
     * reset flag passed straight through.
     */
    protected abstract MapLayerItem createBaseOverlay(@NonNull Context context, int level,
                                                      @NonNull MarkerLayerItem layer,
                                                      boolean reset);

    @Nullable
    protected abstract MapLayerItem createMarkerOverlay(int level,
                                                        @NonNull StyledLayerItem layer,
                                                        boolean reset);

    protected abstract MapLayerItem createTrackOverlay(int level, @NonNull TextItem layer,
                                                       boolean reset);

    /**
     * Location update mode.
     */
    public static enum LocationMode {
        DISABLE, SHOW, UPDATE, FOLLOWING, COMPASS
    }
}
