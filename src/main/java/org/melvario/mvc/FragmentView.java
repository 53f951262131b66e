/*
 * Fragment-side MVC view over a StatefulModel that works through its FragmentController owner. It
 * hands out the owner's host activity and inflates each of the owner's plugin controllers into a
 * given container. A plugin whose inflateView yields a group has its content view told it is
 * attached to that group, and a plugin that yields null is skipped. When the owner is gone,
 * getActivity returns null and inflateChildren does nothing.
 */
package org.melvario.mvc;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.melvario.ui.ActivityProvider;

/**
 * MVC的视图抽象.
 *
 */
abstract public class FragmentView<M extends StatefulModel> extends
        ControllerView<M> implements ActivityProvider {


    /**
     * 构造视图引用
     *
     * @param controller owner.
     */
    public FragmentView(@NonNull final FragmentController<M, ?> controller) {
        super(controller);
    }

    @Override
    public Activity provideActivity() {
        return getActivity();
    }

    @SuppressWarnings("unchecked")
    public FragmentActivity getActivity() {
        FragmentController<M, ?> f = getOwner();
        if (f == null) {
            return null;
        }
        return f.getHostActivity();
    }

    /**
     * 根据指定的ID获取一个可用的用户控件.
     *
     * @param viewContainer 视图容器，Fragment等.
     * @param viewId        资源ID.
     * @param <VIEW>        控件类型(推导下的)
     * @return 用户控件.
     */
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    public final <VIEW extends View> VIEW findView(@NonNull final View viewContainer,
                                                              final int viewId) {
        // The cast is unchecked, so a view of another class fails with ClassCastException where
        // the caller assigns it, and an unknown ID gives null.
        return (VIEW) viewContainer.findViewById(viewId);
    }



    /**
     * 内部创建逻辑.
     *
     * @param inflater  布局扩充器
     * @param container 上级容器
     */
    @SuppressWarnings("unchecked")
    void inflateChildren(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup container) {
        final FragmentController<M, ?> controller = getOwner();
        if(controller == null) {
            return;
        }
        
        for (final ViewController<?, ?> child : controller.getPlugins()) {
            final ViewGroup childGroup = child.inflateView(inflater, container);
            if (null != childGroup) {
                child.getContentView().onViewAttached(childGroup);
            }
        }
    }

}
