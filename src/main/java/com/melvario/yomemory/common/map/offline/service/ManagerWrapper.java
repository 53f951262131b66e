/*
 * Typed envelope around one offline item, posted on the EventBus by AmapMoService when the SDK
 * reports progress. ReadOnlyWrapper and WritableWrapper add nothing but their type, so subscribers
 * choose one by parameter type: status 4 posts the read-only form, status 0 the writable one.
 */
package com.melvario.yomemory.common.map.offline.service;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.offline.MapOfflineItem;

@SuppressWarnings("WeakerAccess")
public class ManagerWrapper<ID, D extends MapOfflineItem<ID, ?>> {
    /**
     * Package-private, so only classes in this package read the item.
     */
    final D wrapped;

    public ManagerWrapper(@NonNull D wrapped) {
        this.wrapped = wrapped;
    }

    public static class ReadOnlyWrapper<ID, D extends MapOfflineItem<ID, ?>> extends ManagerWrapper<ID, D> {

        public ReadOnlyWrapper(@NonNull D wrapped) {
            super(wrapped);
        }
    }

    public static class WritableWrapper<ID, D extends MapOfflineItem<ID, ?>> extends ManagerWrapper<ID, D> {

        public WritableWrapper(@NonNull D wrapped) {
            super(wrapped);
        }
    }
}
