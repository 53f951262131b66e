/*
 * Keeps per-book renderer configs in a form Gson can save, next to the typed layers of the shared
 * OverlayStore. The map runs from a class code to a renderer key and then to a config. refresh
 * turns the saved map into typed layer items, once until loaded is cleared again. mergeFrom adds
 * entries from another store without replacing existing ones, then reloads. release writes the
 * typed layers back into the saved map. Each of these three methods holds the store's write lock
 * while it runs.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.melvario.yomemory.common.book.context.OverlayStore;
import com.melvario.yomemory.common.marker.RendererType;

import org.melvario.ui.render.PageRendererConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class RendererCache extends OverlayStore {

    /**
     * Saved under the name bitmap_renderer, keyed first by class code and then by renderer type
     * key.
     */
    @SerializedName("bitmap_renderer")
    Map<String, Map<String, PageRendererConfig>> renderers = new HashMap<>();

    public RendererCache(@NonNull final OverlayStore other) {
        super(other);
    }

    RendererCache(@NonNull final Map<String, Map<String, PageRendererConfig>> items) {
        renderers = items;
    }

    @Override
    protected void mergeFrom(@NonNull final OverlayStore other) {
        lock.writeLock().lock();
        try {
            if (renderers == null) {
                renderers = new HashMap<>();
            }
            // Walks the other store's layers as class code to typed config maps.
            for (final Entry<String, Map<RendererType, PageRendererConfig>> item :
                    other.getLayers().secondEntries()) {
                final String classCode = item.getKey();
                Map<String, PageRendererConfig> values = renderers.get(classCode);
                if (values == null) {
                    values = new HashMap<>();
                    renderers.put(classCode, values);
                }
                for (final Entry<RendererType, PageRendererConfig> value : item.getValue()
                        .entrySet()) {
                    final String key = value.getKey().getKey();
                    // Existing entries win. If this cache already holds an ICON config for a class
                    // code, the other store's ICON config for it is skipped.
                    if (values.containsKey(key)) {
                        continue;
                    }
                    values.put(key, value.getValue());
                }
            }
            // Clearing loaded forces refresh to rebuild the layer items, including those just
            // merged in.
            loaded = false;
            refresh();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public synchronized void refresh() {
        lock.writeLock().lock();
        try {
            // Once loaded, further calls return at once, so the saved map is read into layers only
            // once until mergeFrom clears the flag.
            if (loaded) {
                return;
            }
            if (renderers != null) {
                for (final Entry<String, Map<String, PageRendererConfig>> valueEntry :
                        renderers.entrySet()) {
                    final String classCode = valueEntry.getKey();
                    for (final Entry<String, PageRendererConfig> item : valueEntry.getValue()
                            .entrySet()) {
                        // Keys that name no RendererType come back null and are skipped. They stay
                        // in the saved map but never reach the layers.
                        RendererType rt = RendererType.fromKey(item.getKey(), null);
                        if (rt == null) {
                            continue;
                        }
                        putItem(rt, classCode, item.getValue());
                    }
                }
            }
            loaded = true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void release() {
        lock.writeLock().lock();
        try {
            // Refreshing first turns any saved entries not yet loaded into layer items, so
            // clearing the map below does not lose them.
            refresh();
            renderers.clear();
            for (final Entry<String, Map<RendererType, PageRendererConfig>> entry :
                    layers.secondEntries()) {
                final Map<String, PageRendererConfig> items = new HashMap<>();
                for (final Entry<RendererType, PageRendererConfig> item : entry.getValue()
                        .entrySet()) {
                    // Stores each typed key by its string key again, giving the same form that
                    // refresh reads.
                    items.put(item.getKey().getKey(), item.getValue());
                }
                renderers.put(entry.getKey(), items);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
}
