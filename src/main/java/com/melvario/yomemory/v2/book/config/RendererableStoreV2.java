/*
 * Holds marker and inner renderer configs by code and syncs them with the item storage of the
 * OverlayStore base. refresh pushes the local maps into the base once, guarded by the base's write
 * lock and loaded flag. release does the reverse, rebuilding the local maps from the base's
 * current items.
 */
package com.melvario.yomemory.v2.book.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.context.OverlayStore;
import com.melvario.yomemory.common.marker.RendererType;
import org.melvario.ui.render.PageRendererConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RendererableStoreV2 extends OverlayStore {

    /**
     * The LinkedHashMap keeps markers in insertion order when refresh copies them to the base;
     * inner renderers use a plain HashMap with no order.
     */
    Map<String, PageRendererConfig> markerRenderers = new LinkedHashMap<>();

    Map<String, PageRendererConfig> innerRenderers = new HashMap<>();

    protected RendererableStoreV2(@NonNull OverlayStore overlay) {
        super(overlay);
    }

    public RendererableStoreV2(@NonNull Map<String, PageRendererConfig> markerRenderers,
                               @Nullable Map<String, PageRendererConfig> innerRenderers) {
        // The caller's marker map is stored by reference, so release later clears and refills that
        // same map.
        this.markerRenderers = markerRenderers;
        if (innerRenderers != null) {
            this.innerRenderers = innerRenderers;
        }
    }

    @Override
    protected void mergeFrom(@NonNull OverlayStore source) {
        source.refresh();
    }

    @Override
    public void refresh() {
        lock.writeLock().lock();
        try {
            // Once loaded is set, later calls return without copying, so edits to the local maps
            // after the first refresh are not pushed again.
            if (loaded) return;

            if (markerRenderers != null) {
                for (Map.Entry<String, PageRendererConfig> entry : markerRenderers.entrySet()) {
                    putItem(RendererType.MARKER, entry.getKey(), entry.getValue());
                }
            }

            if (innerRenderers != null) {
                for (Map.Entry<String, PageRendererConfig> entry : innerRenderers.entrySet()) {
                    putItem(RendererType.INNER, entry.getKey(), entry.getValue());
                }
            }

            loaded = true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void release() {
        // Clears before copying so that entries removed from the base do not survive in the local
        // maps.
        markerRenderers.clear();
        innerRenderers.clear();

        Map<String, PageRendererConfig> markers = getItems(RendererType.MARKER);
        if (markers != null) {
            markerRenderers.putAll(markers);
        }

        Map<String, PageRendererConfig> inners = getItems(RendererType.INNER);
        if (inners != null) {
            innerRenderers.putAll(inners);
        }
    }
}
