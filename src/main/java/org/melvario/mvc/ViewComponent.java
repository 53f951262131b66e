/*
 * View part of a ViewController over a ViewModel: it reaches the activity through its owning
 * controller and gives null once the owner is gone. Its createView builds nothing and returns null
 * unless a subclass overrides it.
 */
package org.melvario.mvc;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * MVC的视图抽象.
 *
 */
abstract public class ViewComponent<M extends ViewModel> extends
        ControllerView<M> {

    /**
     * 构造视图引用
     *
     * @param controller owner.
     */
    public ViewComponent(final ViewController<M, ?> controller) {
        super(controller);
    }

    @Override
    public Activity provideActivity() {
        final ViewController<M, ?> controller =
                (ViewController<M, ?>) this.getOwner();
        if (controller == null) {
            return null;
        }
        return controller.provideActivity();
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        return null;
    }
}
