/*
 * Controller that owns a ViewModel and the ViewComponent showing it, reaching the activity through
 * a weakly held owner. The model is built once in the constructor. initView creates the component,
 * inflateView has it build its view into a container and marks the controller attached, and
 * destroyView tears the component down and detaches. The controller counts as unusable, and
 * refuses to inflate, when the model is missing or INVALID or no live activity can be found.
 */
package org.melvario.mvc;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import org.melvario.ui.ActivityProvider;
import org.melvario.ui.UiUtil;

/**
 * 视图控制器
 *
 */
abstract public class ViewController<M extends ViewModel, V extends ViewComponent<M>>
        implements ModelView<M, V> {

    /**
     * 视图所有者.
     */
    private final WeakReference ownerRef;

    /**
     * 布局模板文件
     */
    private final int layoutId;

    /**
     * 模型
     */
    private final M model;

    /**
     * 内容视图
     */
    private V view;

    /**
     * 视图容器
     */
    private ViewGroup container;

    /**
     * 绑定状态
     */
    private volatile boolean attached = false;

    /**
     * 构造控制器并创建模型.
     * 接口生命一旦开始，则务必以-{@link #getModelDirect()}获取模型.
     *
     * @param owner    视图持有者.
     * @param layoutId 布局模板ID.
     */
    protected ViewController(@NonNull final ActivityProvider owner, final int layoutId) {
        this.ownerRef = new WeakReference(owner);
        this.layoutId = layoutId;
        // createModel runs inside this constructor, before any subclass field initializers, so an
        // override must not rely on subclass fields; the model is then fixed for the controller's
        // life.
        this.model = createModel();
    }

    @Override
    public M getModel() {
        return getModelDirect();
    }

    @Nullable
    public Object getOwner() {
        return ownerRef.get();
    }

    @Nullable
    public Activity getActivity() {
        Object o = ownerRef.get();
        if (ActivityProvider.class.isInstance(o)) {
            return ((ActivityProvider) o).provideActivity();
        } else if (Activity.class.isInstance(o)) {
            Activity a = (Activity) o;
            return UiUtil.isActivityAlive(a) ? a : null;
        }
        return null;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * 创建一个可用的模型实例.
     *
     * @return 模型实例.
     */
    @NonNull
    abstract protected M createModel();

    /**
     * 控制器不可用检测，
     *
     * @return 控制器不可用
     */
    public boolean isUnusable() {
        return model == null || Model.LoadState.INVALID == model.getStatus() ||
                provideActivity() == null;
    }

    @Override
    public final Activity provideActivity() {
        Object o = ownerRef.get();
        if (o == null) {
            return null;
        }
        // An owner that is both an Activity and an ActivityProvider is used as an Activity here,
        // whereas getActivity asks it as a provider.
        if (Activity.class.isInstance(o)) {
            Activity a = (Activity) o;
            return UiUtil.isActivityAlive(a) ? a : null;
        } else if (ActivityProvider.class.isInstance(o)) {
            return ((ActivityProvider) o).provideActivity();
        }
        return null;
    }

    /**
     * 恢复现场回调.
     *
     * @param savedInstanceState 现场数据
     */
    public void onRestore(final Bundle savedInstanceState) {
    }

    public boolean isInflated() {
        return attached;
    }

    public final M getModelDirect() {
        return model;
    }

    public final V getContentView() {
        return this.view;
    }

    public void initView(final Bundle savedInstanceState) {
        this.view = this.createMvcView();
    }

    /**
     * 激活视图方法.
     *
     * @param inflater  布局扩充器
     * @param container 父槽容器
     * @return 消耗视图
     */
    @Nullable
    public final ViewGroup inflateView(@NonNull final LayoutInflater inflater, final ViewGroup container) {
        // initView must run before this, and again after destroyView, because view is dereferenced
        // below; an unusable controller instead drops its view and returns null.
        if (isUnusable()) {
            view = null;
            return null;
        }
        this.container = view.createView(inflater, container);
        onViewInflated();
        // attached becomes true only after onViewInflated returns, so isInflated reports false
        // inside that callback.
        attached = true;
        return this.container;
    }

    /**
     * 视图消亡处理逻辑.
     */
    public void destroyView() {
        // attached is cleared first, so isInflated is false even when there is no view to destroy.
        this.attached = false;
        if (this.view != null) {
            this.container = null;
            this.view.onDestroyView();
            this.view = null;
        }
    }

    /**
     * 清除模型事件监听.
     * 以及视图和其他组件的绑定.
     */
    public void clearListener() {
        V view = getContentView();
        if (view == null) {
            return;
        }
        // The cast selects the BaseEvent overload of onModelEvent for the null argument.
        view.onModelEvent((Model.BaseEvent) null);
    }

    /**
     * 控制器销毁回调.
     */
    public void onDestroy() {

    }

    /**
     * 视图填充成功回调.
     */
    public void onViewInflated() {

    }

    /**
     * 视图销毁回调.
     */
    public void onViewDestroy() {

    }
}
