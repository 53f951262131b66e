package com.melvario.yomemory.common.book.ui.gps;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.addon.ObjectType;

/**
 * GPS Store Provider
 */
public interface GpsStoreProvider {
    /**
     * Get GPS store
     *
     * @return a GPS store
     */
    @NonNull
    ObjectType getGpsService();
}
