/*
 * Holds the item list, the current index and a play status that AnimationPresenter writes and
 * AnimationPage reads; this status is separate from the one AnimationActivity keeps.
 */
package com.melvario.yomemory.common.ui.animation;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.PageBase;

import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.Model;

/**
 * basic model for animation
 */

public class AnimationModel extends PageBase {

    /**
     * animation items
     */
    @NonNull
    private List<AnimationItem> items = new ArrayList<>();
    /**
     * current animated index
     */
    private int index = 0;
    /**
     * play status
     */
    @NonNull
    private PlayStatus playStatus = PlayStatus.IDLE;

    public AnimationModel() {
        // The no-arg form starts in NEED_LOAD, while the Uri form leaves the state to PageBase.
        super(false);
        setStatus(Model.LoadState.NEED_LOAD);
    }

    AnimationModel(@Nullable Uri uri) {
        super(uri);
        if (Model.LoadState.INVALID == getStatus()) {
            return;
        }
    }

    @NonNull
    public List<AnimationItem> getItems() {
        return items;
    }

    public void setItems(@NonNull List<AnimationItem> items) {
        // The list is stored as given, not copied, so later changes to it show up in playback.
        this.items = items;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        // No range check here; the presenter clamps before calling.
        this.index = index;
    }

    @NonNull
    public PlayStatus getPlayStatus() {
        return playStatus;
    }

    public synchronized void setPlayStatus(@NonNull PlayStatus playStatus) {
        this.playStatus = playStatus;
    }

    /**
     * play status
     */
    public enum PlayStatus {
        IDLE,
        IN_PLAYING,
        OUT_PLAYING,
        PAUSE
    }
}
