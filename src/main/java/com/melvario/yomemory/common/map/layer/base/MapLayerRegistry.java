/*
 * Single shared registry that lists the selectable base map layers grouped by provider and
 * resolves a stored layer key back to its MapLayerType, falling back to a default when the key is
 * empty or unknown.
 */
package com.melvario.yomemory.common.map.layer.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.map.MapProvider;

import java.util.ArrayList;
import java.util.List;

import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

/**
 * Registry of base map layer types grouped by provider.
 */
public class MapLayerRegistry {

    private static MapLayerRegistry instance;

    /**
     * Lazy creation is synchronized so concurrent first calls end up sharing one instance.
     */
    public synchronized static MapLayerRegistry getInstance() {
        if (instance == null) {
            instance = new MapLayerRegistry();
        }
        return instance;
    }

    /**
     * Builds fresh lists on every call, so the Google setting is read again each time; the order
     * is Baidu, AMap, then Google only when enabled, and this order decides the default in
     * findType.
     */
    public List<MapProviderGroup> getGroups() {
        final List<MapLayerType> amap = new ArrayList<>();
        amap.add(MapLayerType.AMAP_NORMAL);
        amap.add(MapLayerType.AMAP_SATELLITE);

        final List<MapLayerType> baidu = new ArrayList<>();
        baidu.add(MapLayerType.BAIDU_NORMAL);
        baidu.add(MapLayerType.BAIDU_SATELLITE);

        final List<MapLayerType> google = new ArrayList<>();
        google.add(MapLayerType.GOOGLE_NORMAL);
        google.add(MapLayerType.GOOGLE_SATELLITE);
        google.add(MapLayerType.GOOGLE_TERRAIN);

        final List<MapProviderGroup> groups = new ArrayList<>();

        groups.add(new MapProviderGroup(MapProvider.BAIDU, baidu));
        groups.add(new MapProviderGroup(MapProvider.AMAP, amap));
        if (MapConfig.getSetting(MapConfig.googleEnabled))
            groups.add(new MapProviderGroup(MapProvider.GOOGLE, google));

        return groups;
    }

    @NonNull
    public MapLayerType findType(@Nullable String key) {
        final List<MapProviderGroup> groups = getGroups();
        if (CollectionUtils.isEmpty(groups)) throw new Error("no map valid");

        // The default is the first type of the first group, which is BAIDU_NORMAL because the
        // Baidu group is always added first.
        MapLayerType def = groups.get(0).getTypes().get(0);

        if (ObjectUtils.isEmpty(key)) return def;

        // Only enabled providers are searched, so a Google key while Google is disabled resolves
        // to the default.
        for (MapProviderGroup group : groups)
            for (MapLayerType type : group.getTypes())
                if (ObjectUtils.equalsStrings(key, type.getKey()))
                    return type;
        return def;
    }
}
