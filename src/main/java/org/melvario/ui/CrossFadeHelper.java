/*
 * Builds alpha animations with the nineoldandroids animator classes. fadeTo returns an unstarted
 * fade from transparent to opaque for one view. crossFade stops a running animation, then fades
 * one view out and the other in together over 500 ms. It sets their visibility at the start and
 * end of the run and forwards start, end and cancel events to an optional listener.
 */
package org.melvario.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class CrossFadeHelper {

    /**
     * The caller must start the returned animator. Despite the parameter name, the view is faded
     * in, with alpha going from 0 to 1.
     */
    public static Animator fadeTo(@NonNull View fromView, int duration) {
        Animator animator = ObjectAnimator
                .ofFloat(fromView, ViewProperty.ALPHA.getName(), 0f, 1f);
        animator.setDuration(duration);
        return animator;
    }

    @NonNull
    public static Animator crossFade(@Nullable Animator currentAnimator,
                                        @Nullable View fromView, @Nullable View toView,
                                        @Nullable final Animator.AnimatorListener listener) {
        // Cancel any animation in progress
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        // Fade out one view while fading in the other
        AnimatorSet set = new AnimatorSet();
        // Separate play calls with no ordering start both fades at the same time; a null view just
        // leaves its half out.
        if (fromView != null) {
            set.play(ObjectAnimator.ofFloat(fromView, ViewProperty.ALPHA.getName(), 1f, 0f));
        }
        if (toView != null) {
            set.play(ObjectAnimator.ofFloat(toView, ViewProperty.ALPHA.getName(), 0f, 1f));
        }
        // Set on the AnimatorSet, this 500 ms applies to both child animators.
        set.setDuration(500L);

        // Handling cleanup after animation
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // toView is made visible before its alpha rises, so the fade-in can be seen.
                if (toView != null) {
                    toView.setVisibility(View.VISIBLE);
                }
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // fromView becomes GONE, so it stops taking layout space once it has faded out.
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
            public void onAnimationCancel(Animator animation) {
                if (listener != null) {
                    listener.onAnimationCancel(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.start();

        return set;
    }

}
