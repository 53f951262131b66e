/*
 * Pairs a map provider with its layer types in display order, as built by
 * MapLayerRegistry.getGroups; getTypes returns the held list itself, so changes made through it
 * are seen by the group.
 */
package com.melvario.yomemory.common.map.layer.base;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.MapProvider;

import java.util.List;

public class MapProviderGroup {

    @NonNull
    private final MapProvider provider;
    @NonNull
    private final List<MapLayerType> types;

    public MapProviderGroup(@NonNull final MapProvider provider, @NonNull final List<MapLayerType> types) {
        this.provider = provider;
        this.types = types;
    }

    @NonNull
    public MapProvider getProvider() {
        return provider;
    }

    public List<MapLayerType> getTypes() {
        return types;
    }
}
