/*
 * Turns a list of marker items into one ClusterMarker whose icon the default renderer draws from
 * the whole list.
 */
package com.melvario.yomemory.common.map.layer.marker;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.layer.cluster.ClusterMarker;
import com.melvario.yomemory.common.map.layer.cluster.MarkerList;
import com.melvario.yomemory.common.marker.RendererFactory;

import java.util.ArrayList;

import org.melvario.model.DrawableDescriptor;
import org.melvario.location.Position3D;

/**
 * Creates cluster markers from marker layer items
 */
public class MarkerLayerFactory {

    public static ClusterMarker createLayer(@NonNull final Context context,
                                            @NonNull final ArrayList<MarkerLayerItem> list,
                                            final Position3D center) {
        // Only a single selectable item makes the cluster selectable; an empty list gives false
        // without reaching get(0), and two or more items give false even if each one is
        // selectable.
        boolean selectable = list.size() == 1 && list.get(0).isSelectable();
        MarkerList ml = new MarkerList(list);
        DrawableDescriptor descriptor = RendererFactory.getDefaultMarker()
                .buildMarker(context, null, ml, null, null);
        return new ClusterMarker(list, center, descriptor, selectable);
    }
}
