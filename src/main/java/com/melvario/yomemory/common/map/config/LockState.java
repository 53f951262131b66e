/*
 * Event carrying a lock flag; the view's subscriber ignores the flag and rereads the setting.
 */
package com.melvario.yomemory.common.map.config;

public class LockState {
    final boolean locked;

    public LockState(final boolean locked) {
        this.locked = locked;
    }
}
