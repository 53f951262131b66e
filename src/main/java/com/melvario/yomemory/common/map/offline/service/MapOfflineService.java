/*
 * Base Android service for offline map downloads: a subclass supplies the manager state, the
 * service loads the stored books if needed and then receives command events through the EventBus
 * until it is destroyed. Binding returns a LocalBinder with no methods of its own.
 */
package com.melvario.yomemory.common.map.offline.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.map.offline.DownloadProgress;
import com.melvario.yomemory.common.map.offline.MapOfflineItem;
import com.melvario.yomemory.common.map.offline.MapOfflineManager;

import org.simple.eventbus.EventBus;

public abstract class MapOfflineService<ID, U extends DownloadProgress, D extends
        MapOfflineItem<ID, U>, M extends OfflineManagerState<ID, U, D>> extends Service {

    protected M manager;

    private LocalBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is created before registering, because subscriber methods read it as soon as
        // events arrive.
        manager = createManager();
        MapOfflineManager<ID, U, D> offlineManager = manager.getStore();
        // Books are loaded only when the manager has not loaded them yet.
        if (!offlineManager.isLoaded()) {
            offlineManager.loadFromBooks();
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The volatile flag lets code on other threads see that this service has been destroyed.
        manager.destroyed = true;
    }

    @NonNull
    protected abstract M createManager();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
    }
}
