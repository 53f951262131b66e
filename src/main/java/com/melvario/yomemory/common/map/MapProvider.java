/*
 * Enumerates the four supported map providers, each with a short code and a localized name built
 * from a string resource. As a TypeDescriptor it exposes that code, the name and a fixed class
 * tag; MapConfig uses the code as a settings group name and stores providers as enum preferences.
 */
package com.melvario.yomemory.common.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;

import org.melvario.model.EnumLookup;
import org.melvario.model.Message2;
import org.melvario.model.TypeDescriptor;

public enum MapProvider implements TypeDescriptor {
    AMAP("amap", R.string.map_provider_amap),
    BAIDU("baidu", R.string.map_provider_baidu),
    GOOGLE("google", R.string.map_provider_google),
    OSM("osm", R.string.map_provider_osm);
    private final String code;
    private final Message2 name;

    MapProvider(@NonNull final String code, final int labelId) {
        this.code = code;
        // The name wrapper is built once per constant when the enum loads and is shared by every
        // getNameDesc call.
        this.name = Message2.ofResId(labelId);
    }

    @NonNull
    public static MapProvider fromCode(@Nullable final String code,
                                       @NonNull final MapProvider defaultValue) {
        // Parsing is delegated to EnumLookup with the caller's fallback; the result is annotated
        // as never null.
        return EnumLookup.parseEnum(code, defaultValue);
    }

    @NonNull
    @Override
    public String getCode() {
        return code;
    }

    @NonNull
    @Override
    public Message2 getNameDesc() {
        return name;
    }

    @NonNull
    @Override
    public String getClazz() {
        // Every constant returns the same tag.
        return "MapProvider";
    }
}
