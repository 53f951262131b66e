/*
 * Support fragment base that derives one effective visibility and passes each change to a single
 * Selectable listener. The result combines its own start/stop flag (or its parent fragment's
 * effective visibility), Fragment.isVisible and the user-visible hint. A child AbstractFragment
 * puts itself in its parent's listener slot on attach, so a parent's change reaches the child's
 * setSelected and makes the child recompute. Lifecycle, hidden, hint, window and selection
 * callbacks all feed updateVisibility. On back, it tries to reopen its page URL in a new task and
 * finishes the host activity whenever one was alive.
 */
package org.melvario.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;

import org.melvario.mvc.VisibilityListener;
import org.melvario.util.CollectionUtils;
import org.melvario.util.WeakListenerRegistry;

/**
 * 碎片扩展.
 * <br> 此Fragment 用以支持 VisibilityListener 的可视性传递.
 *
 */
abstract public class AbstractFragment extends Fragment
        implements View.OnAttachStateChangeListener, ActivityProvider, Selectable {

    /**
     * 注册器.
     */
    private final WeakListenerRegistry registry = new WeakListenerRegistry(this);
    /**
     * 外部父切页.
     */
    private AbstractFragment parentFragment;
    /**
     * 父容器监听.
     */
    private Selectable listener;
    /**
     * 本碎片的启动状态(onStart/onStop).
     */
    private boolean visible = false;
    /**
     * 本碎片的可视性组合.
     */
    private boolean effectivelyVisible = false;

    /**
     * 碎片扩展.
     */
    public AbstractFragment() {

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public Activity provideActivity() {
        return this.getHostActivity();
    }


    /**
     * 接收并处理Activity的返回键事件.
     *
     * @param event 控制键开发事件.
     * @return 假如返回事件吸收返回true.
     */
    @SuppressWarnings("unused")
    public boolean handleBackKey(final KeyEvent event) {
        if (event == null) {
            return false;
        }
        // Only the key-up of BACK is handled, so one press is acted on once; other keys and the
        // key-down return false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            return handleBackPress();
        }
        return false;
    }

    /**
     * 获取页面令牌.
     *
     * @return 页面令牌.
     */
    abstract protected String getPageUrl();


    /**
     * 获取上级Activity.<br>
     * 安全的获取方式，返回非空，则处于活动状态.
     *
     * @return 已启动或启动中的Activity.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public FragmentActivity getHostActivity() {
        FragmentActivity activity = this.getActivity();
        return UiUtil.isActivityAlive(activity) ? activity : null;
    }

    public boolean jumpToExternalApp() {
        // The keyboard is hidden first, even when no activity is available and false is returned.
        KeyboardUtils.hideKeyboard(this);
        Activity a = getHostActivity();
        if (a == null) {
            return false;
        }
        try {
            // 仅当当前Activity为独立任务时才跳转.
            if (!isStandaloneTask(a)) {
                return false;
            }

            // 系统路由
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getPageUrl()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);


        } catch (ActivityNotFoundException e) {
            return false;
        } finally {
            // finally runs on every exit from the try, including the return false for a
            // non-standalone task and the ActivityNotFoundException path, so the host activity is
            // finished whenever one was alive here.
            a.finish();
        }
        return true;
    }

    /**
     * 重写此方法以处理后退事件.
     *
     * @return 假如返回事件吸收返回true.
     */
    public boolean handleBack() {
        // The result of jumpToExternalApp is ignored, so every back press that reaches here is
        // reported as consumed.
        jumpToExternalApp();
        return true;
    }

    protected boolean handleBackPress() {
        // Without a live host activity the press is not consumed and handleBack is never called.
        if (this.getHostActivity() == null) {
            return false;
        }
        return handleBack();
    }


    /**
     * 检测一个Activity是否为独立的Task.<br>
     *
     * @param a 检测的Activity
     * @return true if a is standalone Task.
     */
    private boolean isStandaloneTask(final Activity a) {
        if (a == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) a.getSystemService(Activity.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Only the most recent task is requested; any result other than exactly one entry gives
        // false.
        if (am.getRunningTasks(1).size() != 1) {
            return false;
        }
        // One activity whose base and top class names match gives true; with exactly two, a base
        // class starting with com.melvario gives false and any other base gives true; every other
        // case gives false.
        ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);

        // baseActivity与topActivity相同, 只有1个activity. 是第一级.
        if (taskInfo.numActivities == 1 && taskInfo.baseActivity.getClassName()
                .equals(taskInfo.topActivity.getClassName())) {
            return true;
        }

        // 有2个Activity, 但base不在com.yobject包下.
        return taskInfo.numActivities == 2
                && !taskInfo.baseActivity.getClassName().startsWith("com.melvario");
    }


    /**
     * 设置一个新的监听器.
     *
     * @param l 被监听器器.
     */
    void setListener(final Selectable l) {
        this.listener = l;
    }


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        final Fragment parent = this.getParentFragment();
        if (parent != null && parent instanceof AbstractFragment) {
            // Only an AbstractFragment parent is linked, and its single listener slot then points
            // at this child, replacing any child put there earlier.
            this.parentFragment = (AbstractFragment) parent;
            this.parentFragment.setListener(this);
        }
        this.updateVisibility(true);
    }

    @Override
    public void onDetach() {
        if (this.parentFragment != null) {
            this.parentFragment.setListener(null);
        }
        super.onDetach();
        this.updateVisibility(false);

        // The parent is dropped only after the final recompute, so that recompute still reads the
        // parent's effective visibility.
        this.parentFragment = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.setVisible(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.setVisible(false);
    }

    private void setVisible(boolean visible) {
        this.visible = visible;
        this.updateVisibility(visible);
    }

    @Override
    public void setSelected(final boolean selected) {
        // Called by the parent's notifyVisibility with the parent's new effective visibility.
        this.updateVisibility(selected);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Window attach and detach now trigger recomputes; detaching removes this listener, so
        // later attaches of the same view are not seen.
        view.addOnAttachStateChangeListener(this);
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);

        this.updateVisibility(!hidden);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        this.updateVisibility(isVisibleToUser);

        // VisibilityListeners get the raw hint after the recompute, not the effective visibility.
        List vsl = registry.getListeners(VisibilityListener.class);
        if (!CollectionUtils.isEmpty(vsl)) {
            for (VisibilityListener l : (List<VisibilityListener>) vsl) {
                l.onVisibilityChanged(isVisibleToUser);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(final View v) {
        this.updateVisibility(true);
    }

    @Override
    public void onViewDetachedFromWindow(final View v) {
        v.removeOnAttachStateChangeListener(this);
        this.updateVisibility(false);
    }

    /**
     * 更新可视性.
     *
     * @param visible 可视性调整值.
     */
    private void updateVisibility(final boolean visible) {
        // 新的可视性等同于旧的，不做可视性传递.
        if (visible == this.effectivelyVisible) {
            return;
        }
        final boolean parentVisible = this.parentFragment == null
                ? this.visible : this.parentFragment.isEffectivelyVisible();

        // Fragment核心可视性.
        final boolean coreVisible = super.isVisible();

        // 外部用户传递的可用性(UserVisibleHint)
        final boolean userVisible = this.getUserVisibleHint();

        // The argument is not part of this result; it only decided above whether to recompute. For
        // example, onAttach of a fragment with no AbstractFragment parent passes true while
        // visible is still false before onStart, so the result is false and nothing is notified.
        final boolean result = parentVisible && coreVisible && userVisible;

        if (result != this.effectivelyVisible) {
            // 外部父级Fragment的是否可视以及本Fragment的可视性自有逻辑的组合.
            this.effectivelyVisible = result;
            this.notifyVisibility(this.effectivelyVisible);
        }
    }

    /**
     * 可视性外显，提供继承调整的空间.
     *
     * @param visible 可视属性，对内即onVisible传递.
     */
    protected void notifyVisibility(final boolean visible) {
        // The child's setSelected recomputes its own visibility, so a change cascades down the
        // chain of linked fragments.
        if (this.listener != null) {
            this.listener.setSelected(visible);
        }
    }


    /**
     * 让用户检测当前碎片的有效可视性.
     *
     * @return 当前碎片是否有效可视.
     */
    public boolean isEffectivelyVisible() {
        return this.effectivelyVisible;
    }

    public <L> void addListener(@NonNull final Class<L> listenerType, L listener) {
        // setUserVisibleHint notifies the listeners registered under VisibilityListener.class.
        registry.addListener(listenerType, listener);
    }
}
