/*
 * Catalogue of base map layers, each pairing a provider with a ground type, a number within that
 * provider, a title and an icon. getKey joins the provider code and number with "/" and is the
 * form kept in the picker's selection and resolved by MapLayerRegistry.findType. getCode joins the
 * provider code and ground type name with "." for the TypeDescriptor contract. The numbers 1, 2
 * and 3 are unique within each provider, which keeps keys unique.
 */
package com.melvario.yomemory.common.map.layer.base;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.MapProvider;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.model.TypeDescriptor;

/**
 * Base Map Layer Type
 */
public enum MapLayerType implements TypeDescriptor {

    AMAP_NORMAL(MapProvider.AMAP, MapGroundType.NORMAL, 1,
            Message2.ofResId(R.string.map_ground_normal),
            DrawableDescriptor.fromResource(R.drawable.ic_map_type_amap_normal)
    ),
    AMAP_SATELLITE(MapProvider.AMAP, MapGroundType.SATELLITE, 2,
            Message2.ofResId(R.string.map_ground_satellite),
            DrawableDescriptor.fromResource(R.drawable.ic_map_type_amap_satellite)
    ),
    BAIDU_NORMAL(MapProvider.BAIDU, MapGroundType.NORMAL, 1,
            Message2.ofResId(R.string.map_ground_normal),
            DrawableDescriptor.fromResource(R.drawable.ic_map_type_baidu_normal)
    ),
    BAIDU_SATELLITE(MapProvider.BAIDU, MapGroundType.SATELLITE, 2,
            Message2.ofResId(R.string.map_ground_satellite),
            DrawableDescriptor.fromResource(R.drawable.ic_map_type_baidu_satellite)
    ),
    GOOGLE_NORMAL(MapProvider.GOOGLE, MapGroundType.NORMAL, 1,
            Message2.ofResId(R.string.map_ground_normal),
            DrawableDescriptor.fromResource(R.drawable.ic_map_type_google_normal)
    ),
    GOOGLE_SATELLITE(MapProvider.GOOGLE, MapGroundType.SATELLITE, 2,
            Message2.ofResId(R.string.map_ground_satellite),
            DrawableDescriptor.fromResource(R.drawable.ic_map_type_google_satellite)
    ),
    GOOGLE_TERRAIN(MapProvider.GOOGLE, MapGroundType.TERRAIN, 3,
            Message2.ofResId(R.string.map_ground_terrain),
            DrawableDescriptor.fromResource(R.drawable.ic_map_type_google_terrain)
    );

    @NonNull
    final MapProvider mapProvider;
    @NonNull
    final MapGroundType mapType;
    @NonNull
    final Message2 name;
    @NonNull
    final DrawableDescriptor icon;
    /**
     * Number within the provider, not the enum ordinal: NORMAL is 1, SATELLITE 2 and TERRAIN 3 for
     * every provider here, so changing it changes the keys built from it.
     */
    final int id;

    MapLayerType(@NonNull final MapProvider provider,
                 @NonNull final MapGroundType type,
                 final int groupId,
                 @NonNull final Message2 name,
                 @NonNull final DrawableDescriptor icon) {
        this.mapProvider = provider;
        this.mapType = type;
        this.name = name;
        this.icon = icon;
        this.id = groupId;
    }

    /**
     * For GOOGLE_TERRAIN this gives the Google provider code followed by "/3"; findType compares
     * whole key strings, so the separator and number must stay stable.
     */
    public String getKey() {
        return mapProvider.getCode() + "/" + id;
    }

    @NonNull
    public MapProvider getProvider() {
        return mapProvider;
    }

    @NonNull
    public MapGroundType getType() {
        return mapType;
    }

    public int getId() {
        return id;
    }

    @NonNull
    @Override
    public String getCode() {
        // For AMAP_SATELLITE this gives the AMap provider code followed by ".SATELLITE", so it
        // depends on the MapGroundType constant names.
        return mapProvider.getCode() + "." + mapType.name();
    }

    @NonNull
    @Override
    public Message2 getNameDesc() {
        return name;
    }

    @NonNull
    @Override
    public String getClazz() {
        return "BaseMapType";
    }
}
