package com.melvario.yomemory.common.ui.animation;

import android.support.annotation.NonNull;

/**
 * basic model for animation effect
 */
public class AnimationEffect {
    /**
     * effect id
     */
    final int effectId;
    /**
     * effect name
     */
    @NonNull
    final String effectName;

    public AnimationEffect(int effectId, @NonNull String effectName) {
        // Only effectId is read when animating. The name is carried alongside.
        this.effectId = effectId;
        this.effectName = effectName;
    }
}
