/*
 * Full-screen player that drives a step-by-step animation through the AnimationControl interface,
 * which its fragment supplies. play() gets the control from the fragment's ControlProvider and
 * wires the click, seek-bar and animation-end listeners, then starts a step. Each end callback
 * lands in advanceFrame, which alternates fade-in and fade-out for each item and moves to the next
 * index until the last one. The activity keeps its own playStatus, separate from the model's.
 * pause, stop and seekTo switch the overlay between two states: hidden with a full-window tap
 * area, or a visible button box with the system bars shown.
 */
package com.melvario.yomemory.common.ui.animation;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.nineoldandroids.animation.Animator;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.BasicActivity;

import java.lang.ref.WeakReference;

import org.melvario.ui.AbstractFragment;
import org.melvario.util.SystemUiHelper;

/**
 * An activity that plays an animation.
 */
public class AnimationActivity extends BasicActivity {

    /**
     * root view of the activity
     */
    private ViewGroup container;

    /**
     * visually show the control buttons
     */
    private View buttonBox;

    /**
     * visually show the progress of animation
     */
    private SeekBar progressBar;

    /**
     * play and pause button
     */
    private ImageView playButton;

    /**
     * close button
     */
    private ImageView closeButton;

    /**
     * click area of window
     */
    private View clickView;

    /**
     * click handler
     */
    private final ClickHandler clickHandler = new ClickHandler(this);

    /**
     * animation control
     */
    private AnimationControl animationModel;

    /**
     * play status
     */
    @NonNull
    private AnimationModel.PlayStatus playStatus = AnimationModel.PlayStatus.IDLE;
    /**
     * {@code true} if already played
     */
    private boolean played = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window uses it; without a "theme" extra
        // the full-screen style applies.
        setTheme(getIntent().getIntExtra("theme", R.style.AppTheme_FullScreen));
        super.onCreate(savedInstanceState);

        // These lookups need the content view to be set by the time super.onCreate returns; the
        // overlay then starts hidden.
        this.clickView = findViewById(R.id.animation_click_view);
        this.buttonBox = findViewById(R.id.animation_btn_box);
        this.progressBar = (SeekBar) findViewById(R.id.animation_progress);
        this.playButton = (ImageView) findViewById(R.id.animation_play);
        this.closeButton = (ImageView) findViewById(R.id.animation_close);

        hideButtons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The status is stored by name under the enum's class name as key, next to the played
        // flag.
        outState.putBoolean("played", played);
        outState.putString(AnimationModel.PlayStatus.class.getName(), getPlayStatus().name());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        played = savedInstanceState.getBoolean("played", false);
        // A missing status key falls back to IDLE; the control itself is not restored, so
        // animationModel stays null until play() runs its setup again.
        setPlayStatus(AnimationModel.PlayStatus.valueOf(savedInstanceState.getString(
                AnimationModel.PlayStatus.class.getName(), AnimationModel.PlayStatus.IDLE.name())));
    }

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(this);
        container = (ViewGroup) inflater.inflate(R.layout.animation_activity, null);
        setContentView(container);
    }

    @Override
    protected int getToolbarId() {
        return 0;
    }

    @Override
    protected int getContentId() {
        return R.id.animation_view_box;
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system bars are hidden again half a second after the window regains focus, posted on
        // the decor view so it runs on the UI thread.
        if (hasFocus) {
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SystemUiHelper.hide(AnimationActivity.this);
                }
            }, 500);
        }
    }

    @NonNull
    public AnimationModel.PlayStatus getPlayStatus() {
        return playStatus;
    }

    public synchronized void setPlayStatus(@NonNull AnimationModel.PlayStatus playStatus) {
        this.playStatus = playStatus;
    }

    /**
     * show button box
     */
    private void showButtons() {
        // Showing the buttons also brings the system bars back; clickView visibility is left to
        // the caller.
        buttonBox.setVisibility(View.VISIBLE);

        SystemUiHelper.show(this);
    }

    /**
     * hide button box
     */
    private void hideButtons() {
        // Hiding makes clickView visible so a tap anywhere on the window brings the buttons back
        // through ClickHandler.
        buttonBox.setVisibility(View.GONE);
        clickView.setVisibility(View.VISIBLE);

        SystemUiHelper.hide(this);
    }

    /**
     * play
     */
    public void play() {
        // One-time setup on the first call: take the control from the fragment and wire the
        // listeners. played is set before the checks; the block runs again only while no
        // control is held, as in a recreated instance.
        if (!played || animationModel == null) {
            played = true;
            // get the fragment
            AbstractFragment f = getFragment();
            if (!ControlProvider.class.isInstance(f)) {
                return;
            }
            // setup the control's listener
            animationModel = ((ControlProvider) f).getControl();
            if (animationModel == null) {
                return;
            }
            animationModel.setAnimationListener(new AnimationEndListener());

            // setup the click handler
            playButton.setClickable(true);
            playButton.setOnClickListener(clickHandler);
            closeButton.setClickable(true);
            closeButton.setOnClickListener(clickHandler);
            clickView.setClickable(true);
            clickView.setOnClickListener(clickHandler);

            progressBar.setProgress(0);
            progressBar.setOnSeekBarChangeListener(new ProgressListener());
        }
        // With 3 items, a current index of 2 (the last) or more means the show already ran to its
        // end, so it is stopped and restarted from 0; any earlier index resumes from there.
        int len = animationModel.getItemCount();
        int startIndex = animationModel.getCurrentIndex();
        if (startIndex >= len - 1) {
            stop();
            startIndex = 0;
            progressBar.setProgress(0);
        }
        playButton.setImageResource(R.drawable.ic_pause_white_24dp);
        // Max is the item count, so progress climbs from 0 to len as items finish.
        progressBar.setMax(len);
        progressBar.setProgress(startIndex);
        hideButtons();
        // The status is set before playFrom, so the first end callback for this step finds
        // IN_PLAYING and starts the fade-out.
        setPlayStatus(AnimationModel.PlayStatus.IN_PLAYING);
        animationModel.playFrom(startIndex);
    }

    /**
     * advance a frame
     */
    private void advanceFrame() {
        // While paused, any end callback that still arrives is ignored so the show does not move
        // on.
        if (AnimationModel.PlayStatus.PAUSE == getPlayStatus()) {
            return;
        }
        int len = animationModel.getItemCount();
        int index = animationModel.getCurrentIndex();

        // Each item takes two end callbacks: the one after its fade-in starts the fade-out of the
        // same index, and the next one moves on. With 3 items the order is 0 in, 0 out, 1 in, 1
        // out, 2 in, 2 out, then index 3 reaches the end.
        if (AnimationModel.PlayStatus.IN_PLAYING == getPlayStatus()) {
            setPlayStatus(AnimationModel.PlayStatus.OUT_PLAYING);
            animationModel.fadeOutTo(index);
            return;
        }

        // Progress counts finished items, so it reads 1 once item 0 has faded out.
        index++;
        progressBar.setProgress(index);
        if (index >= len) {
            // already reach the end, then stop it!
            stop();
            // stop removes the current view, so the last item is shown again without animation;
            // showItemAt turns len into len - 1. The model index stays at len - 1, which makes the
            // next play() restart from 0.
            animationModel.showItemAt(len);
            playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        } else {
            animationModel.playFrom(index);
            setPlayStatus(AnimationModel.PlayStatus.IN_PLAYING);
        }
    }

    /**
     * seek to a special index
     *
     * @param index the step
     */
    private void seekTo(int index) {
        // The seek bar's max is len, so a full drag gives len, clamped to the last item: with 5
        // items, progress 5 shows index 4.
        int len = animationModel.getItemCount();
        if (index < 0) {
            index = 0;
        } else if (index >= len) {
            index = len - 1;
        }
        showButtons();
        // showItem also sets the model index, so end callbacks from the step that was playing fail
        // the presenter's index check.
        animationModel.showItem(index);
    }

    /**
     * pause
     */
    private void pause() {
        setPlayStatus(AnimationModel.PlayStatus.PAUSE);
        animationModel.pause();
        playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        showButtons();
        // With clickView gone, a tap on the window no longer hides the box while paused; the
        // buttons stay up until play.
        clickView.setVisibility(View.GONE);
    }

    /**
     * stop
     */
    private void stop() {
        setPlayStatus(AnimationModel.PlayStatus.IDLE);
        animationModel.stop();
        showButtons();
        clickView.setVisibility(View.GONE);
    }

    /**
     * animation control
     */
    public interface AnimationControl {
        /**
         * pause
         */
        void pause();

        /**
         * stop
         */
        void stop();

        /**
         * number of items
         *
         * @return int
         */
        int getItemCount();

        /**
         * current index of playing item
         *
         * @return int
         */
        int getCurrentIndex();

        /**
         * play from an index
         *
         * @param index index
         */
        void playFrom(int index);

        /**
         * fade out current item to the target step
         *
         * @param targetIndex the step
         */
        void fadeOutTo(int targetIndex);

        /**
         * show a specific item without animation
         *
         * @param index index
         */
        void showItemAt(int index);

        /**
         * show item
         *
         * @param index index
         */
        void showItem(int index);

        /**
         * set animation listener
         *
         * @param animationListener animationListener
         */
        void setAnimationListener(Animator.AnimatorListener animationListener);
    }

    /**
     * control provider that can provide the {@link AnimationControl}
     */
    public interface ControlProvider {
        /**
         * get the animation control
         *
         * @return AnimationControl
         */
        @Nullable
        AnimationControl getControl();
    }

    /**
     * animation end listener
     */
    private class AnimationEndListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator _animator) {
        }

        @Override
        public void onAnimationEnd(Animator _animator) {
            // Every end callback the presenter lets through, one for the step that is still
            // current, goes to advanceFrame.
            advanceFrame();
        }

        @Override
        public void onAnimationCancel(Animator _animator) {
        }

        @Override
        public void onAnimationRepeat(Animator _animator) {
        }
    }

    /**
     * progress listener
     */
    private class ProgressListener implements SeekBar.OnSeekBarChangeListener {
        ProgressListener() {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek; progress set by play or advanceFrame is ignored. A drag during
            // either playing phase pauses first, so the running step cannot advance past the seek
            // target.
            if (fromUser) {
                if (AnimationModel.PlayStatus.IN_PLAYING == playStatus || AnimationModel.PlayStatus.OUT_PLAYING == playStatus) {
                    pause();
                }
                seekTo(seekBar.getProgress());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * button click handler
     */
    private static class ClickHandler implements View.OnClickListener {

        @NonNull
        final WeakReference<AnimationActivity> activityRef;

        ClickHandler(@NonNull AnimationActivity activity) {
            // The activity is held weakly; once it has been collected, clicks do nothing.
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(@NonNull View v) {
            AnimationActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (v == activity.playButton) {
                // Either playing phase pauses. PAUSE and IDLE both call play(), which resumes from
                // the model's current index or restarts from 0 after the end.
                if (AnimationModel.PlayStatus.PAUSE != activity.getPlayStatus() && AnimationModel.PlayStatus.IDLE != activity.getPlayStatus()) {
                    activity.pause();
                } else {
                    activity.play();
                }
            } else if (v == activity.closeButton) {
                // Stopping before finish halts the running fade and removes the current view.
                activity.stop();
                activity.finish();
            } else if (v == activity.clickView) {
                if (activity.buttonBox.getVisibility() == View.VISIBLE) {
                    activity.hideButtons();
                } else {
                    activity.showButtons();
                }
            }
        }
    }
}
