/*
 * Pairs a map LayerItem with the business object it represents, plus its z-index and visibility,
 * all held in final fields. The constructor is private, so only the nested MarkerEntry, TextEntry
 * and StyledEntry classes (and their subclasses) can create instances, one for each kind of layer
 * item.
 */
package com.melvario.yomemory.common.map;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.layer.LayerItem;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.TextItem;
import com.melvario.yomemory.common.map.layer.StyledLayerItem;

/** map item holds {@link LayerItem} together with associated business object */
public abstract class MapLayerItem<L extends LayerItem, T>
{
    public final int zIndex;
    public final L layer;
    public final T data;
    public final boolean visible;

    /**
     * Being private, this constructor is reachable only from the classes nested in this file.
     */
    private MapLayerItem(
            final int zIndex, @NonNull final L layerItem,
            @NonNull final T data,
            final boolean visible)
    {
        this.zIndex = zIndex;
        this.layer = layerItem;
        this.data = data;
        this.visible = visible;
    }

    /**
     * The id comes from the wrapped layer item, so two entries that share a layer report the same
     * id.
     */
    public String getLayerId() {
        return this.layer.getId();
    }

    public static class MarkerEntry<T> extends MapLayerItem<MarkerLayerItem, T>
    {
        protected MarkerEntry(
                final int zIndex, @NonNull final MarkerLayerItem markerItem,
                @NonNull final T data,
                final boolean visible)
        {
            super(zIndex, markerItem, data, visible);
        }
    }

    public static class TextEntry<T> extends MapLayerItem<TextItem, T>
    {
        protected TextEntry(
                final int zIndex, @NonNull final TextItem textItem,
                @NonNull final T data,
                final boolean visible)
        {
            super(zIndex, textItem, data, visible);
        }
    }

    public static class StyledEntry<T> extends MapLayerItem<StyledLayerItem, T>
    {
        protected StyledEntry(
                final int zIndex, @NonNull final StyledLayerItem paintItem,
                @NonNull final T data,
                final boolean visible)
        {
            super(zIndex, paintItem, data, visible);
        }
    }

}
