/*
 * Marker that stands for one or more MarkerLayerItems, held in a MarkerList and typed
 * LayerType.CLUSTER. Its key suffix comes from its members: a single member's own suffix, or all
 * members' suffixes sorted and joined by commas. The suffix is computed on first use and cached
 * for the life of the object.
 */
package com.melvario.yomemory.common.map.layer.cluster;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.layer.LayerType;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;

import org.melvario.location.Position3D;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.TypeDescriptor;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClusterMarker extends MarkerLayerItem<TypeDescriptor, MarkerList> {

    private String cachedKeySuffix = null;

    /**
     * Single-item form; the cluster is selectable exactly when its one member is.
     */
    public ClusterMarker(@NonNull final MarkerLayerItem item,
            @NonNull final Position3D position, @NonNull final DrawableDescriptor icon) {
        super(LayerType.CLUSTER, new MarkerList(item), position, icon, item.isSelectable());
    }

    public ClusterMarker(@NonNull final List<MarkerLayerItem> items,
            @NonNull final Position3D position,
            @NonNull final DrawableDescriptor icon,
            final boolean selectable) {
        // The empty check must follow the super call, which Java requires first; an empty list
        // still throws before the object can be used.
        super(LayerType.CLUSTER, new MarkerList(items), position, icon, selectable);
        if (items.isEmpty()) {
            throw new IllegalArgumentException("ClusterMarker not allow empty");
        }
    }

    @Override
    protected Object clone() {
        return copy();
    }

    /**
     * True for zero or one member, so both take the single-member key path.
     */
    public final boolean isSingle() {
        return getData().size() <= 1;
    }

    /**
     * If the superclass clone throws, a new marker is rebuilt from the same members, position,
     * icon and selectable flag; it starts with no cached key.
     */
    protected ClusterMarker copy() {
        try {
            return (ClusterMarker) super.clone();
        } catch (final Exception ignore) {
        }
        return new ClusterMarker(getData().getMarkers(), getPosition(), getIcon(), isSelectable());
    }

    @Override
    @NonNull
    public String getKeySuffix() {
        // Never invalidated: later changes to the member list are not reflected in the key.
        if (cachedKeySuffix == null) {
            if (isSingle()) {
                cachedKeySuffix = getData().getMarkers().get(0).getKeySuffix();
            } else {
                final StringBuilder sb = new StringBuilder();
                // Sorting makes the key independent of member order, so members with keys "b" and
                // "a" give "a,b". getMarkers returns MarkerList's own list, so this reorders the
                // members in place.
                Collections.sort(getData().getMarkers(), new Comparator<MarkerLayerItem>() {
                    @Override
                    public int compare(final MarkerLayerItem lhs, final MarkerLayerItem rhs) {
                        return lhs.getKeySuffix().compareTo(rhs.getKeySuffix());
                    }
                });
                for (final MarkerLayerItem markerLayerItem : getData().getMarkers()) {
                    sb.append(markerLayerItem.getKeySuffix());
                    sb.append(',');
                }
                // Drops the trailing comma; the list here has at least two members, so the builder
                // is never empty.
                cachedKeySuffix = sb.substring(0, sb.length() - 1);
            }
        }
        return cachedKeySuffix;
    }
}
