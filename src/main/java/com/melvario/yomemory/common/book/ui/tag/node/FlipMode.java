/*
 * Two display modes for tag icons, plus a static check that reads one boolean entry from the app
 * settings store.
 */
package com.melvario.yomemory.common.book.ui.tag.node;

import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.util.SettingsStore;

public enum FlipMode {
    NEWEST,

    FLIPPER,

    ;

    public static boolean isFlipperEnabled() {
        return SettingsStore.getAppSettings().get(MapConfig.multiBookIconNewest);
    }
}
