/*
 * Holds a float tied to a Ranged host and can move the host's RangeChecker to that value.
 */
package com.melvario.yomemory.common.ui;

import android.support.annotation.NonNull;

public abstract class AnimatedFloat {
    @NonNull
    private final Ranged host;
    private float value;

    protected AnimatedFloat(@NonNull final Ranged host) {
        this.host = host;
    }

    @NonNull
    protected Ranged getHost() {
        return host;
    }

    public float getValue() {
        return value;
    }

    /**
     * Stores the value, runs the overridable setValue hook, then scrolls with a duration of 500
     * when animated or 0 otherwise.
     */
    protected final void setValueAnimated(@NonNull final float value, final boolean animated) {
        this.value = value;
        setValue(value);
        host.getScroller().scrollTo(value, animated ? 500 : 0);
    }

    public void setValue(@NonNull final float value) {
        this.value = value;
    }
}
