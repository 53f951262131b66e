/*
 * Fragment view that implements AnimationControl over an AnimationModel's items and shows them one
 * at a time in an empty container. playFrom, fadeOutTo, showItem and showItemAt pick an index and
 * show that item as text, an image or a mixed HTML page; every method except showItemAt clamps the
 * index and stores it in the model. Fades run through YoYo, each with a StepAnimationListener for
 * its index. That listener forwards end events to the activity's listener a moment later, and only
 * if the model index still matches, so seeks drop callbacks from earlier steps. activeAnimations
 * holds the running fade so pause, stop and showItem can cancel it.
 */
package com.melvario.yomemory.common.ui.animation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.ui.animation.PageContent.ImageContent;
import com.melvario.yomemory.common.ui.animation.PageContent.TextContent;

import java.net.URLDecoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.melvario.geom.BitmapLoader;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;

/**
 * presenter for animation
 */
public class AnimationPresenter extends FragmentView<AnimationModel> implements AnimationActivity.AnimationControl {

    private ViewGroup container;

    private View currentView;

    /**
     * Holds at most one entry in the shown code, because each new fade clears the set before
     * adding itself.
     */
    private Set<YoYo.YoYoString> activeAnimations = new HashSet<>();

    private Animator.AnimatorListener animationListener;

    public AnimationPresenter(@NonNull AnimationPage controller) {
        super(controller);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup rootView) {
        container = (ViewGroup) inflater.inflate(R.layout.common_empty_box, null);
        return container;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        AnimationModel model = getModel();
        // Only the first model event starts playback; markShown runs before the activity checks,
        // so later events never restart it, even if this one found no activity.
        if (!model.isFirstShow()) {
            return;
        }
        model.markShown();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!AnimationActivity.class.isInstance(activity)) {
            return;
        }
        ((AnimationActivity) activity).play();
    }

    @Override
    public void setAnimationListener(Animator.AnimatorListener animationListener) {
        this.animationListener = animationListener;
    }

    @Override
    public int getItemCount() {
        return getModel().getItems().size();
    }

    @Override
    public int getCurrentIndex() {
        return getModel().getIndex();
    }

    @Override
    public void pause() {
        for (YoYo.YoYoString animation : activeAnimations) {
            if (animation != null) {
                animation.stop(true);
            }
        }
        activeAnimations.clear();
        // The model's status is what AnimationPage.handleBackPress reads.
        getModel().setPlayStatus(AnimationModel.PlayStatus.PAUSE);
    }

    @Override
    public void stop() {
        for (YoYo.YoYoString animation : activeAnimations) {
            if (animation != null) {
                animation.stop(true);
                // Stopping also removes the current view, leaving the container empty until
                // something is shown again.
                container.removeView(currentView);
            }
        }
        activeAnimations.clear();
        getModel().setPlayStatus(AnimationModel.PlayStatus.IDLE);
    }

    @Override
    public void showItem(int index) {
        for (YoYo.YoYoString animation : activeAnimations) {
            if (animation != null) {
                animation.stop(true);
            }
        }
        activeAnimations.clear();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        List<AnimationItem> items = getModel().getItems();
        if (index < 0) {
            index = 0;
        } else if (index >= items.size()) {
            index = items.size() - 1;
        }
        // Setting the index here makes any pending end callback of another step fail its index
        // check.
        getModel().setIndex(index);
        showContent(activity, items.get(index));
    }

    @Override
    public void playFrom(int index) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        List<AnimationItem> items = getModel().getItems();
        // A negative index becomes 0 and one past the end becomes the last; with 4 items, 7 plays
        // index 3.
        if (index < 0) {
            index = 0;
        } else if (index >= items.size()) {
            index = items.size() - 1;
        }
        getModel().setIndex(index);
        playFadeIn(activity, items.get(index), index);
    }

    @Override
    public void fadeOutTo(int index) {
        if (getActivity() == null) {
            return;
        }
        List<AnimationItem> items = getModel().getItems();
        if (index < 0) {
            index = 0;
        } else if (index >= items.size()) {
            index = items.size() - 1;
        }
        getModel().setIndex(index);
        // The activity passes the current index, so this fade-out belongs to the same step whose
        // fade-in just ended.
        fadeOut(items.get(index), index);
    }

    /**
     * play a item on fading in
     *
     * @param activity the activity
     * @param item     animation item
     * @param index    the index
     */
    private void playFadeIn(@NonNull Activity activity, @NonNull AnimationItem item, final int index) {
        showContent(activity, item);
        getModel().setPlayStatus(AnimationModel.PlayStatus.IN_PLAYING);

        // The item's duration is the wait before the fade starts, and the in effect's effectId is
        // passed as the fade length.
        YoYo.YoYoString animator = YoYo
                .with(Techniques.FadeIn)
                .delay(item.duration)
                .duration(item.inAnimation.effectId)
                .withListener(new StepAnimationListener(index))
                .playOn(currentView);
        activeAnimations.clear();
        activeAnimations.add(animator);
    }

    /**
     * fade out the item, or end the step at once if it has no out animation
     *
     * @param item  animation item
     * @param index the index
     */
    private void fadeOut(@NonNull AnimationItem item, int index) {
        // With no view or no out effect, the step ends at once: the listener is called directly
        // with a null animator, so the activity still gets its second callback and moves on.
        if (currentView == null || item.outAnimation == null) {
            new StepAnimationListener(index).onAnimationEnd(null);
        } else {
            getModel().setPlayStatus(AnimationModel.PlayStatus.OUT_PLAYING);

            YoYo.YoYoString animator = YoYo
                    .with(Techniques.FadeOut)
                    .delay(0)
                    .duration(item.outAnimation.effectId)
                    .withListener(new StepAnimationListener(index))
                    .playOn(currentView);
            activeAnimations.clear();
            activeAnimations.add(animator);
        }
    }

    @Override
    public void showItemAt(int index) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        List<AnimationItem> items = getModel().getItems();
        // Only the upper bound is clamped and the model index is left as is; AnimationActivity
        // calls this with len to show the last item after the end.
        index = index >= items.size() ? items.size() - 1 : index;
        showContent(activity, items.get(index));
    }

    private void showContent(@NonNull Activity activity, @NonNull AnimationItem item) {
        // Each item replaces everything in the container; content of any other type leaves it
        // empty.
        container.removeAllViews();
        LayoutInflater inflater;

        inflater = LayoutInflater.from(activity);
        if (TextContent.class.isInstance(item.content)) {
            inflateContent(inflater, (TextContent) item.content);
        } else if (ImageContent.class.isInstance(item.content)) {
            inflateContent(inflater, (ImageContent) item.content);
        } else if (PageContents.class.isInstance(item.content)) {
            showPageContents(activity, inflater, (PageContents) item.content);
        }
    }

    /**
     * inflate content
     */
    private void inflateContent(@NonNull LayoutInflater inflater, @NonNull PageContent pageContent) {
        if (PageContent.TextContent.class.isInstance(pageContent)) {
            TextContent textContent = (TextContent) pageContent;
            // A lone TextContent is set as plain text, unlike texts inside PageContents, which go
            // through Html.fromHtml.
            currentView = inflater.inflate(R.layout.animation_text, null);
            ((TextView) currentView.findViewById(R.id.animation_text)).setText(textContent.getText());
        } else if (PageContent.ImageContent.class.isInstance(pageContent)) {
            ImageContent imageContent = (ImageContent) pageContent;
            // The image URL is parsed to a Uri and set directly on the ImageView.
            currentView = inflater.inflate(R.layout.animation_image, null);
            ((ImageView) currentView.findViewById(R.id.animation_img)).setImageURI(Uri.parse(imageContent.getUrl()));
        } else {
            return;
        }
        container.addView(currentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * show a page of texts and images
     */
    private void showPageContents(@NonNull final Activity activity, @NonNull LayoutInflater inflater, @NonNull PageContents pageContents) {
        // Texts are joined as HTML; each image becomes an img tag, with a blank-line break before
        // it when anything precedes it.
        currentView = inflater.inflate(R.layout.animation_text, null);
        final TextView textView = (TextView) currentView.findViewById(R.id.animation_text);

        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        final StringBuilder s = new StringBuilder();
        int pic = 0;
        for (PageContent c : pageContents.getContents()) {
            if (TextContent.class.isInstance(c)) {
                s.append(((TextContent) c).getText());
            } else if (ImageContent.class.isInstance(c)) {
                pic++;
                ImageContent imageContent = (ImageContent) c;
                if (s.length() > 0) {
                    s.append("<br/>&nbsp;<br/>");
                }
                s.append("<img src='").append(imageContent.getUrl()).append("'/>");
            }
        }

        Rect rect = new Rect();
        container.getWindowVisibleDisplayFrame(rect);
        // Images share 80% of the visible window height minus the container's vertical padding.
        // For a 1000 px frame with no padding, maxHeight is 800; at density 2 with 3 pictures, the
        // two 40 px gaps leave (800 - 80) / 3 = 240 px per picture.
        int maxHeight = (int) ((rect.height() - container.getPaddingTop() - container.getPaddingBottom()) * 0.8);
        // each picture gets an equal share of the height, minus the gaps between them
        final int picHeight = pic > 0 ? (int) (maxHeight - (metrics.density * 20) * (pic - 1)) / pic : maxHeight;
        //noinspection deprecation
        textView.setText(Html.fromHtml(s.toString(), new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // Percent-escapes in the src are decoded before the bitmap is loaded.
                source = URLDecoder.decode(source);
                int width = metrics.widthPixels;
                // The bitmap is requested at screen width; if loading fails, no drawable is
                // returned.
                Bitmap bm = BitmapLoader.loadAny(activity, source, width, false);
                if (bm == null) {
                    return null;
                }
                Drawable d = new BitmapDrawable(bm);
                // The image is scaled to screen width, keeping its aspect, then capped at
                // picHeight: a 1000×800 bitmap on a 1080 px screen gets 864 px, capped to 240,
                // with width 1000×240/800 = 300.
                int height = bm.getHeight() * width / bm.getWidth();
                if (height > picHeight) {
                    height = picHeight;
                    width = bm.getWidth() * height / bm.getHeight();
                }
                d.setBounds(0, 0, width, height);
                return d;
            }
        }, null));

        container.addView(currentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDestroyView() {
    }

    /**
     * animation listener
     */
    private class StepAnimationListener implements Animator.AnimatorListener {
        /**
         * The index this fade belongs to, compared with the model index when the end event is
         * delivered.
         */
        final int stepIndex;

        StepAnimationListener(int index) {
            this.stepIndex = index;
        }

        @Override
        public void onAnimationStart(Animator animator) {

            if (animationListener != null) {
                animationListener.onAnimationStart(animator);
            }
        }

        @Override
        public void onAnimationEnd(final Animator animator) {
            // End events are dropped unless the fragment sits in an AnimationActivity.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (!AnimationActivity.class.isInstance(activity)) {
                return;
            }
            if (animationListener != null) {
                // Delivery is posted 1 ms later on the container and skipped if the model index
                // has changed in the meantime, for example through showItem from a seek or a
                // playFrom of another index.
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getModel().getIndex() != stepIndex) {
                            return;
                        }
                        animationListener.onAnimationEnd(animator);
                    }
                }, 1);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Cancel and repeat events are forwarded without any index check.
            if (animationListener != null) {
                animationListener.onAnimationCancel(animator);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            if (animationListener != null) {
                animationListener.onAnimationRepeat(animator);
            }
        }
    }
}
