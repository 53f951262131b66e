/*
 * Controller that builds the model from a Uri and the presenter, and hands AnimationActivity its
 * control through getControl. loadData only marks the model NORMAL and sends a change
 * notification.
 */
package com.melvario.yomemory.common.ui.animation;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.YomController;

import org.melvario.mvc.Model;

/**
 * animation page
 */
public class AnimationPage extends YomController<AnimationModel, AnimationPresenter> implements AnimationActivity.ControlProvider {

    public AnimationPage() {
        setAnimationEnabled(false);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "AnimationPage";
    }

    @NonNull
    @Override
    public AnimationModel createModel(Uri uri) {
        return new AnimationModel(uri);
    }

    @Override
    protected void loadData() {
        getModel().setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    @Override
    public AnimationPresenter createMvcView() {
        return new AnimationPresenter(this);
    }

    @Override
    protected boolean handleBackPress() {
        // While the model is in either playing phase, back pauses the presenter and is consumed;
        // IDLE and PAUSE fall through to the default handling.
        switch (getModel().getPlayStatus()) {
            case IDLE:
            case PAUSE:
                return super.handleBackPress();
            default:
                getControllerView().pause();
                return true;
        }
    }

    @Override
    public AnimationActivity.AnimationControl getControl() {
        AnimationPresenter presenter = getControllerView();
        // isInstance is false for null, so a missing view also yields null, and
        // AnimationActivity.play then returns without setup.
        return AnimationPresenter.class.isInstance(presenter) ? presenter : null;
    }
}
