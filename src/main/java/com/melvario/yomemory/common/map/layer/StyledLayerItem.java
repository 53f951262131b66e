/*
 * Data item that carries a MapOptions style and exposes its geometry as indexed longitude and
 * latitude pairs; ScaleFilter samples points 0, size / 2 and size - 1 through these methods.
 */
package com.melvario.yomemory.common.map.layer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.ui.MapOptions;

import org.melvario.model.TypeDescriptor;

import java.io.Serializable;

public abstract class StyledLayerItem<T extends TypeDescriptor, D extends Serializable>
        extends DataLayerItem<T, D> {

    @NonNull
    private MapOptions style = new MapOptions();

    public StyledLayerItem(@NonNull final T dataType, @NonNull final D data) {
        super(dataType, data);
    }

    @NonNull
    public MapOptions getStyle() {
        return style;
    }

    /**
     * Null resets to a fresh default MapOptions, so getStyle never returns null.
     */
    public void setStyle(@Nullable final MapOptions options) {
        style = options != null ? options : new MapOptions();
    }

    public abstract double getLongitude(int i);

    public abstract double getLatitude(int i);

    public abstract int size();
}
