/*
 * Holds the MapOfflineManager a service works on together with a destroyed flag. MapOfflineService
 * creates it in onCreate, reads the store through getStore(), and sets destroyed in onDestroy.
 */
package com.melvario.yomemory.common.map.offline.service;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.offline.DownloadProgress;
import com.melvario.yomemory.common.map.offline.MapOfflineItem;
import com.melvario.yomemory.common.map.offline.MapOfflineManager;

public class OfflineManagerState<ID, U extends DownloadProgress, D extends MapOfflineItem<ID,
        U>> {
    /**
     * Volatile so the write from onDestroy is visible to readers on other threads.
     */
    public volatile boolean destroyed = false;
    @NonNull
    private final MapOfflineManager<ID, U, D> store;

    public OfflineManagerState(@NonNull MapOfflineManager<ID, U, D> store) {
        this.store = store;
    }

    @NonNull
    public MapOfflineManager<ID, U, D> getStore() {
        return store;
    }
}
