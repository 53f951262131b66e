/*
 * One step of the show: content that AnimationPresenter renders only as TextContent, ImageContent
 * or PageContents, an in effect, an optional out effect, and a duration the presenter waits before
 * fading in.
 */
package com.melvario.yomemory.common.ui.animation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * basic model for animation item
 */
public class AnimationItem {
    /**
     * content
     */
    @NonNull
    Object content;

    /**
     * in animation
     */
    @NonNull
    final AnimationEffect inAnimation;
    /**
     * out animation
     */
    @Nullable
    final AnimationEffect outAnimation;
    /**
     * play duration
     */
    final int duration;

    public AnimationItem(@NonNull Object content, @NonNull AnimationEffect inAnimation, @Nullable AnimationEffect outAnimation, int duration) {
        this.content = content;
        this.inAnimation = inAnimation;
        this.outAnimation = outAnimation;
        this.duration = duration;
    }
}
