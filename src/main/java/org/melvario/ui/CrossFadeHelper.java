package org.melvario.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Both views are nullable. A null view simply gets no visibility change at start or end.
 */
public class CrossFadeHelper {

    public static com.b.a.a_2 fadeTo(@NonNull View fromView, int duration) {
        com.b.a.a_2 animator = com.b.a.i
                .a(fromView, ViewProperty.ALPHA.getName(), 0f, 1f);
        animator.a(duration);
        return animator;
    }

    /**
     * Pass the returned object back as currentAnimator on the next call, so an unfinished fade is
     * stopped before a new one begins.
     */
    @NonNull
    public static com.b.a.a_2 crossFade(@Nullable com.b.a.a_2 currentAnimator,
                                        @Nullable View fromView, @Nullable View toView,
                                        @Nullable final com.b.a.a_2.a_3 listener) {
        // Cancel any animation in progress
        if (currentAnimator != null) {
            currentAnimator.b();
        }
        // Fade out one view while fading in the other
        com.b.a.c_2 set = new com.b.a.c_2();
        set.a(com.b.a.i.a(fromView, ViewProperty.ALPHA.getName(), 1f, 0f),
                com.b.a.i.a(toView, ViewProperty.ALPHA.getName(), 0f, 1f));
        set.c(500L);

        // Handling cleanup after animation
        set.a(new com.b.a.a_2.a_3() {
            @Override
            public void onAnimationStart(com.b.a.a_2 animation) {
                // toView is made visible at start so that its fade-in from alpha 0 can be seen
                // even if it was GONE.
                if (toView != null) {
                    toView.setVisibility(View.VISIBLE);
                }
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(com.b.a.a_2 animation) {
                // fromView is set GONE only at the end, after it has faded out, so it stops taking
                // layout space.
                if (fromView != null) {
                    fromView.setVisibility(View.GONE);
                }
                if (toView != null) {
                    toView.setVisibility(View.VISIBLE);
                }
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationCancel(com.b.a.a_2 animation) {
                // A cancelled fade leaves both views with whatever visibility they had. Only the
                // listener is told.
                if (listener != null) {
                    listener.onAnimationCancel(animation);
                }
            }

            @Override
            public void onAnimationRepeat(com.b.a.a_2 animation) {
            }
        });
        set.a();

        return set;
    }

}
