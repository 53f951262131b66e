/*
 * A static registry with one offline manager per map provider, where register replaces any manager
 * already under that key. reloadAll runs loadFromBooks on each registered manager in turn. get
 * casts the found manager to the caller's type, and throws when none is registered.
 */
package com.melvario.yomemory.common.map.offline;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.MapProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class OfflineMapRegistry {

    private static Map<MapProvider, MapOfflineManager<?, ?, ?>> registry = new HashMap<>();

    public static <ID, U extends DownloadProgress, D extends MapOfflineItem<ID, U>> void register(
            @NonNull MapProvider key, @NonNull MapOfflineManager<ID, U, D> manager) {
        registry.put(key, manager);
    }

    public static Collection<MapOfflineManager<?, ?, ?>> getAll() {
        // Returns the live values view of a HashMap, so there is no defined order and later
        // registrations show through.
        return registry.values();
    }

    @NonNull
    public static void reloadAll() {
        for (MapOfflineManager<?, ?, ?> manager : registry.values()) {
            manager.loadFromBooks();
        }
    }

    @NonNull
        @SuppressWarnings("unchecked")
        public static <M extends MapOfflineManager<?, ?, ?>> M get(@NonNull MapProvider key) {
            MapOfflineManager<?, ?, ?> manager = registry.get(key);
            if (manager == null) {
                throw new RuntimeException("offline map not register: " + key);
            }
            // The cast is unchecked here, so a wrong expected type fails with a ClassCastException
            // where the caller uses the result.
            return (M) manager;
        }
}
