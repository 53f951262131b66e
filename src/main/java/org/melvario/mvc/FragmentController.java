/*
 * Fragment that owns one model, one MVC view and a list of plugin view controllers. `onCreate`
 * finds the model by registry id from saved state, arguments, activity extras or a URI query
 * parameter, and otherwise calls `createModel`. `onCreateView` inflates a content layout and a tip
 * layout, builds the view and starts `loadData` off the UI thread when the model needs loading.
 * Change events queue in `pendingEvents` and go one at a time through `ControllerHandler` into
 * `refreshStatus`, which shows either the content or a status tip. View and plugin state is saved
 * into and restored from the model's extras, and request codes from the model's registry route
 * `onActivityResult` to callbacks.
 */
package org.melvario.mvc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.R;
import org.melvario.app.YoActivity;
import org.melvario.app.YoApplication;
import org.melvario.mvc.AbstractModel.Request;
import org.melvario.ui.AbstractFragment;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.CrossFadeHelper;
import org.melvario.ui.ShowHideCallback;
import org.melvario.ui.StateHandler;
import org.melvario.ui.TipViewBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.ui.WeakHandler;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ThreadMode2;
import org.melvario.util.TimingTracker;

public abstract class FragmentController<M extends StatefulModel, V extends FragmentView<M>>
        extends AbstractFragment implements ModelView<M, V> {

  /**
   * Only `what` value `ControllerHandler` acts on; any other value returns early without
   * scheduling the next event.
   */
  private static final int PENDING_WHAT_UPDATE = 1;
  /**
   * Guards `pendingEvents` and `currentEvent` between posting and dispatch.
   */
  private final ReadWriteLock lock = new ReentrantReadWriteLock();
  private final List<ViewController<?, ?>> plugins = new ArrayList<>();
  /**
   * Registry id of the model; 0 means not registered, and `onSaveInstanceState` then registers it
   * lazily.
   */
  private int modelId = 0;
  /**
   * True from the end of `onCreateView` until `releaseView`; `refreshStatus`, `tryUpdateView` and
   * `showStatusView` do nothing while false.
   */
  private boolean viewCreated = false;
  /**
   * Created in `onCreate` and nulled in `onDestroy`; `postModelChange` drops events while it is
   * null.
   */
  private ControllerHandler handler = null;

  /**
   * Holds the MVC view's content; `tipLayout` holds the status view, and `animateSwitch` shows one
   * and hides the other.
   */
  private RelativeLayout contentLayout;
  private RelativeLayout tipLayout;
  private ViewGroup contentView;

  /**
   * Cancelled in `onStop`; the cross-fade listener clears it when an animation ends or is
   * cancelled.
   */
  private AnimatorSet animator = null;
  private boolean animationEnabled = false;

  private M model;
  private V view;
  private TipViewBuilder<M> statusViewProvider;
  /**
   * Callbacks keyed by request name, looked up by `onActivityResult` through the returned
   * `Request`'s name.
   */
  private Map<String, ActivityResultCallback> resultCallbacks = new HashMap<>();

  @NonNull private final Deque<PendingEvent> pendingEvents = new LinkedBlockingDeque<>();
  /**
   * Event handed to the handler and not yet finished; null means nothing is scheduled.
   */
  private PendingEvent currentEvent = null;

  private final TimingTracker loader = new TimingTracker(this);

  @Override public M getModel() {
    return getControllerModel();
  }


  @Override public final String toString() {
    return getPageName() + "Page";
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 初始化页面的model
    try {
      Bundle args = null;
      // Sources are tried in order: saved state, then arguments, then the activity intent's
      // extras; each counts only if it contains the key "Fragment.Model".
      if (savedInstanceState != null && savedInstanceState.containsKey("Fragment.Model")) {
        args = savedInstanceState;
      }
      if (args == null) {
        args = getArguments();
      }
      if (args == null || !args.containsKey("Fragment.Model")) {
        args = getActivity().getIntent().getExtras();
      }
      if (args != null && args.containsKey("Fragment.Model")) {
        modelId = args.getInt("Fragment.Model");
        // An id whose model is no longer in the registry ends the page.
        M model = (M) ModelRegistry.getInstance().findModel(modelId);
        if (model == null) {
          LogUtil
              .error(getPageName(), getPageName() + ".onCreate() failed, cannot get model by id from arguments", null);
          handleBack();
          return;
        }
        this.model = resolveModel(model);
      } else {
        Intent intent = getActivity().getIntent();
        Uri uri = intent.getData();
        // With no id in any bundle, the id may come from the URI query; with none there either, a
        // fresh model is built from the URI, which may itself be null.
        String code = uri == null ? null : uri.getQueryParameter("Fragment.Model");
        if (ObjectUtils.isEmpty(code)) {
          this.model = createModel(uri);
        } else {
          // A non-numeric value throws here and is caught below, which also ends the page.
          modelId = Integer.parseInt(code);
          M model = (M) ModelRegistry.getInstance().findModel(modelId);
          if (model == null) {
            LogUtil.error(getPageName(), getPageName() + ".onCreate() failed, cannot get model by id from uri", null);
            handleBack();
            return;
          }
          this.model = resolveModel(model);
        }
      }
    } catch (Throwable throwable) {
      LogUtil.error(getPageName(), getPageName() + ".onCreate() failed", throwable);
      // 页面初始化异常，中止
      handleBack();
      return;
    }
    // Covers a null model, an `INVALID` status and a missing host activity.
    if (isInvalid()) {
      handleBack();
      return;
    }
    // Handler and plugins are set up only once a valid model exists, and each plugin receives the
    // saved state.
    handler = new ControllerHandler(this);
    statusViewProvider = new TipViewBuilder<>(getActivity());
    plugins.addAll(createPlugins());
    for (ViewController<?, ?> hostDelegate : plugins) {
      hostDelegate.initView(savedInstanceState);
    }
  }

  @NonNull protected List<ViewController<?, ?>> createPlugins() {
    return new ArrayList<>();
  }

  final List<ViewController<?, ?>> getPlugins() {
    return plugins;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (null != handler) {
      // Removes queued messages so no event reaches a destroyed page.
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
    for (ViewController<?, ?> hostDelegate : plugins) {
      hostDelegate.onDestroy();
    }
  }

  @Override public void onDetach() {
    super.onDetach();
  }

  @Override public boolean handleBack() {
    // Releases this page's registry entries before the base class handles back.
    ModelRegistry.getInstance().release(this);
    return super.handleBack();
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // 再次确保页面的主要数据初始化成功
    if (isInvalid()) {
      handleBack();
      return;
    }
    for (ViewController<?, ?> plugin : plugins) {
      plugin.onRestore(savedInstanceState);
    }
  }

  @Override public final void onActivityResult(final int requestCode, final int resultCode,
      final Intent data) {
    // `takeRequest` removes the entry, so a second result with the same code finds nothing and is
    // ignored.
    final Request request = getRequest(requestCode);
    if (request == null) {
      return;
    }
    final ActivityResultCallback callback = resultCallbacks.get(request.name);
    // Without a registered callback the result goes to `onRequestResult` synchronously.
    if (callback == null) {
      onRequestResult(request, resultCode, data);
      return;
    }
    // The callback runs on its own thread mode after a 1 ms delay, and its exceptions are logged
    // rather than thrown.
    UiUtil.runOnThreadDelayed(getPageName() + ".onActivityResult", callback.getThreadMode(), 1, new Runnable() {
      @Override public void run() {
        try {
          callback.onActivityResult(resultCode, data);
        } catch (Exception e) {
          LogUtil.error(getPageName(), "onActivityResult() failed", e);
        }
      }
    });
  }

  @Override public final void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (isInvalid()) {
      handleBack();
      return;
    }
    // Plugin components that implement `StateHandler` restore from the model's extras.
    for (ViewController<?, ?> plugin : plugins) {
      ViewComponent component = plugin.getContentView();
      if (component != null && StateHandler.class.isInstance(component)) {
        ((StateHandler) component).restoreState(model.getExtras());
      }
    }
  }

  @Override public void onStart() {
    super.onStart();
    // 再次确保页面的主要数据初始化成功
    if (isInvalid()) {
      handleBack();
      return;
    }
    // Restores the view's state and then shows either the content or a status tip for the current
    // model status.
    if (StateHandler.class.isInstance(view)) {
      ((StateHandler) view).restoreState(model.getExtras());
    }
    refreshStatus();
  }

  @Override public void onResume() {
    super.onResume();
    // 再次确保页面的主要数据初始化成功
    if (isInvalid()) {
      handleBack();
      return;
    }
    // Shows the view and then every plugin that implements `ShowHideCallback`; `onPause` hides
    // them in the same order before calling super.
    YoApplication.getInstance().getConfig().notifyCreated(this);
    if (view != null && ShowHideCallback.class.isInstance(view)) {
      ((ShowHideCallback) view).onShow();
    }
    for (ViewController<?, ?> callback : plugins) {
      if (ShowHideCallback.class.isInstance(callback)) {
        ((ShowHideCallback) callback).onShow();
      }
    }
  }

  @Override public void onPause() {
    YoApplication.getInstance().getConfig().notifyUpdated(this);
    if (view != null && ShowHideCallback.class.isInstance(view)) {
      ((ShowHideCallback) view).onHide();
    }
    for (ViewController<?, ?> callback : plugins) {
      if (ShowHideCallback.class.isInstance(callback)) {
        ((ShowHideCallback) callback).onHide();
      }
    }

    super.onPause();
  }

  @Override public void onStop() {
    super.onStop();
    // A running animation is cancelled so it does not touch views after the page stops.
    if (null != animator) {
      if (animator.isRunning()) {
        animator.cancel();
      }
      animator = null;
    }
  }

  @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if (isInvalid()) {
      handleBack();
      return null;
    }
    M model = getControllerModel();

    YoApplication.getInstance().getConfig().notifyDeleted(this);

    // Both layouts start hidden; a later `refreshStatus` shows one of them.
    ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.basic_fragment, container, false);
    contentLayout = (RelativeLayout) layout.findViewById(R.id.content_layout);
    contentLayout.setVisibility(View.GONE);
    tipLayout = (RelativeLayout) layout.findViewById(R.id.tip_layout);
    tipLayout.setVisibility(View.GONE);

    // createMvcView() (from ModelView) makes the page's MVC view; it runs on every onCreateView.
    view = createMvcView();
    // A page without an MVC view cannot be shown and is closed.
    if (view == null) {
      handleBack();
      return null;
    }
    // The view builds its content with the inflated root as its container; `onViewAttached` and
    // `inflateChildren` then run before the content is added, centered at full size, to
    // `contentLayout`.
    contentView = view.createView(inflater, layout);
    if (contentView == null) {
      LogUtil.error(getPageName(), "MVC view return a null content view", null);
      handleBack();
      return null;
    }
    view.onViewAttached(contentView);

    view.inflateChildren(inflater, contentView);

    RelativeLayout.LayoutParams p =
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    contentLayout.addView(contentView, p);

    // Set before `onContentReady` and before loading starts, so a change posted from `loadData`
    // can refresh the view.
    viewCreated = true;
    onContentReady();

    // Only `NEED_LOAD` starts a load, and the status moves to `LOADING` first, so a later
    // `onCreateView` does not start a second load.
    if (Model.LoadState.NEED_LOAD == model.getStatus()) {
      model.setStatus(Model.LoadState.LOADING);
      loadDataAsync("onCreateView()");
    }

    // Extras saved by `releaseView` or `onSaveInstanceState` are restored into the new view and
    // plugin components.
    Bundle extras = model.getExtras();
    if (StateHandler.class.isInstance(view)) {
      ((StateHandler) view).restoreState(extras);
    }
    for (ViewController<?, ?> plugin : getPlugins()) {
      ViewComponent component = plugin.getContentView();
      if (component != null && StateHandler.class.isInstance(component)) {
        ((StateHandler) component).restoreState(extras);
      }
    }
    return layout;
  }

  @Override public void notifyVisibility(boolean visible) {
    super.notifyVisibility(visible);
    if (!visible) {
      return;
    }
    updateToolbar();
  }

  private void updateToolbar() {
    // Pages shown inside another page, and pages not effectively visible, leave the toolbar alone.
    if (model.isInnerShow() || !isEffectivelyVisible()) {
      return;
    }
    Toolbar toolbar = getToolbar();
    if (toolbar == null) {
      return;
    }
    // The menu is cleared before the page adds its items; the page's answer sets the activity
    // toolbar's visibility only when this is the `activity_toolbar` inside a `YoActivity`.
    toolbar.getMenu().clear();
    boolean usePageToolbar = onCreateToolbarMenu(toolbar);
    int id = toolbar.getId();
    if (R.id.activity_toolbar == id && YoActivity.class.isInstance(getActivity())) {
      ((YoActivity) getActivity()).setToolbarVisible(usePageToolbar);
    }
  }

  @Override public final void onDestroyView() {
    YoApplication.getInstance().getConfig().notifyRemoved(this);
    releaseView();
    super.onDestroyView();
  }

  private void releaseView() {
    // Cleared first so that events dispatched during teardown skip refreshing.
    viewCreated = false;

    M model = getControllerModel();
    if (model == null) {
      return;
    }
    Bundle extras = model.getExtras();

    // Plugins save their state and are destroyed before the main view saves its state into the
    // same extras.
    for (ViewController<?, ?> plugin : plugins) {
      ViewComponent component = plugin.getContentView();
      if (component != null && StateHandler.class.isInstance(component)) {
        ((StateHandler) component).saveState(extras);
      }
      plugin.destroyView();
    }
    if (view != null && StateHandler.class.isInstance(view)) {
      ((StateHandler) view).saveState(extras);
    }

    // Runs after state is saved and before the MVC view is destroyed and the layouts are emptied.
    onBeforeViewRelease();

    if (view != null) {
      view.onDestroyView();
      view = null;
    }
    if (null != tipLayout) {
      tipLayout.removeAllViews();
      tipLayout = null;
    }
    if (null != contentLayout) {
      contentLayout.removeAllViews();
      contentLayout = null;
    }
    View v = getView();
    if (null != v && ViewGroup.class.isInstance(v)) {
      ((ViewGroup) v).removeAllViews();
    }
    super.onDestroyView();

    // Plugins and then the `onViewDestroyed` hook are told only after every view has been
    // detached.
    for (ViewController<?, ?> plugin : plugins) {
      plugin.onViewDestroy();
    }
    onViewDestroyed();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    if (outState == null) {
      return;
    }
    M model = getControllerModel();
    if (model == null) {
      return;
    }
    Bundle extras = model.getExtras();
    for (ViewController<?, ?> plugin : plugins) {
      ViewComponent component = plugin.getContentView();
      if (component != null && StateHandler.class.isInstance(component)) {
        ((StateHandler) component).saveState(extras);
      }
    }
    if (view != null && StateHandler.class.isInstance(view)) {
      ((StateHandler) view).saveState(extras);
    }
    // Registers the model lazily so the recreated fragment can find it by this id in `onCreate`.
    if (modelId == 0) {
      modelId = ModelRegistry.getInstance().registerModel(this, this.model);
    }
    outState.putInt("Fragment.Model", modelId);
    outState.putBundle("Fragment.Extra", model.getExtras());
    super.onSaveInstanceState(outState);
  }

  /**
   * 更新视图
   */
  public final void notifyChange(@NonNull String tag) {
    // Page "Home" with tag "load" posts an event named "Home.load()".
    postModelChange(new Model.BaseEvent(getPageName() + "." + tag + "()"));
  }

  /**
   * 更新视图
   */
  public void postModelChange(@NonNull final Model.BaseEvent event) {
    if (handler == null) {
      return;
    }
    lock.writeLock().lock();
    try {
      // An equal event still waiting in the queue makes this post a no-op; the event currently in
      // flight is not compared.
      for (PendingEvent pending : pendingEvents) {
        if (ObjectUtils.equalsSafe(pending.event, event)) {
          LogUtil.debug(getPageName(), "duplicate ModelChangeEvent: " + event, null);
          return;
        }
      }
      // With a debugger attached, the posting stack is captured and printed when the event is
      // dispatched.
      pendingEvents.addLast(new PendingEvent(Debug.isDebuggerConnected() ? new Throwable() : null,
          event));
      // Schedules immediately only when nothing is in flight; otherwise `ControllerHandler`
      // schedules the next event after the current one finishes.
      if (null == currentEvent) {
        scheduleEvent();
      }
    } finally {
      lock.writeLock().unlock();
    }
  }

  private void scheduleEvent() {
    // Callers hold the write lock and have checked that the queue is non-empty, since
    // `removeFirst` throws on an empty deque.
    currentEvent = pendingEvents.removeFirst();
    final Message msg = new Message();
    msg.what = PENDING_WHAT_UPDATE;
    msg.obj = currentEvent;
    handler.sendMessageDelayed(msg, 1);
  }

  @Nullable public Toolbar getToolbar() {
    M model = getControllerModel();
    if (model.isInnerShow()) {
      return null;
    }
    Activity activity = getHostActivity();
    if (activity == null) {
      return null;
    }
    // The toolbar is looked up by id in the host activity, not in this fragment's views.
    View v = activity.findViewById(R.id.activity_toolbar);
    return (Toolbar) v;
  }

  public boolean isInvalid() {
    if (isModelInvalid()) {
      return true;
    }
    if (getHostActivity() == null) {
      // Index 1 of the stack trace is the method that called `isInvalid`, and its name goes into
      // the log.
      String function = new Exception().getStackTrace()[1].getMethodName();
      LogUtil.debug(getPageName(), getPageName() + "." + function + "() failed: activity is invalid", null);
      return true;
    }
    return false;
  }

  protected final boolean isModelInvalid() {
    if (model == null) {
      LogUtil.debug(getPageName(), getPageName() + " init failed: model is null", null);
      return true;
    }
    if (Model.LoadState.INVALID == model.getStatus()) {
      LogUtil.debug(getPageName(), getPageName() + " init failed: ModelStatus=" + model.getStatus(),
          null);
      return true;
    }
    return false;
  }

  public boolean isViewCreated() {
    return viewCreated;
  }


  public final Bundle createModelArguments(@NonNull Object owner, @NonNull M model) {
    // Stores the model and registers it under `owner`; the bundle carries only the id, and
    // `modelId` is not set here.
    this.model = model;

    Bundle args = new Bundle();
    args.putInt("Fragment.Model", ModelRegistry.getInstance().registerModel(owner, model));
    return args;
  }

  public int getModelId() {
    return modelId;
  }

  /**
   * 获取Controller的Model
   */
  public final M getControllerModel() {
    return model;
  }

  /**
   * 获取Controller的View
   */
  public final V getControllerView() {
    return view;
  }

  public void loadDataAsync(@NonNull final String pos) {
    // Page "Home" with `pos` "onCreateView()" gives the tag "Home.onCreateView().loadDataAsync()".
    final String callback = getPageName() + "." + pos + ".loadDataAsync()";
    // `loadData` runs off the UI thread; if it throws, the status becomes `LOAD_FAILED_LOCAL` and
    // a change is posted so the failure tip is shown.
    UiUtil.runOnThreadDelayed(callback, ThreadMode2.ASYNC, 1, new Runnable() {
      @Override public void run() {
        try {
          getLoader().start("loadData");
          loadData();
          getLoader().reset("loadData");
        } catch (Throwable t) {
          LogUtil.error(getPageName(), t.getMessage(), t);
          getControllerModel().setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
          notifyChange("loadDataAsync()@" + pos);
        }
      }
    });
  }

  @NonNull protected TipViewBuilder<M> getStatusViewProvider() {
    return statusViewProvider;
  }

  /**
   * `INVALID` closes the page. `NORMAL` updates the view and closes the page when `tryUpdateView`
   * reports failure. Any other status shows the tip built for the model. If no tip exists but the
   * model's status has changed meanwhile, the call repeats with the new status; otherwise it
   * returns false.
   */
  public final boolean handleStatus(@NonNull Model.LoadState status) {
    switch (status) {
      case INVALID:
        handleBack();
        return true;
      case NORMAL:
        if (tryUpdateView()) {
          handleBack();
        }
        return true;
      default:
        TipViewBuilder<M> builder = getStatusViewProvider();
        View statusView = builder.createView(model);
        if (statusView != null) {
          showStatusView(statusView);
          return true;
        }
        if (model.getStatus() != status) {
          return handleStatus(model.getStatus());
        }
        LogUtil.error(getPageName(), "model status is unsupported: " + status,
            new RuntimeException());
        return false;
    }
  }

  public final void refreshStatus() {
    if (getHostActivity() == null) {
      return;
    }
    if (!viewCreated) {
      return;
    }
    // A status that cannot be handled shows a local-error toast and closes the page.
    if (!handleStatus(model.getStatus())) {
      UiUtil.showToast(R.string.tip_LocalError_desc, new Object[0]);
      handleBack();
    }
  }

  /**
   * 更新视图内容
   */
  protected boolean tryUpdateView() {
    // Returns true to mean the update failed, which makes `handleStatus` close the page.
    if (Model.LoadState.NORMAL != getControllerModel().getStatus()) {
      return true;
    }
    if (!viewCreated) {
      return true;
    }
    // Shows the content before the view processes the event currently held by the handler.
    showContent(true);
    if (view == null) {
      return true;
    }
    try {
      // `handler.event` is the last event dispatched; a refresh that comes from `onStart` reuses
      // it, or passes null if no event has been dispatched yet.
      view.onModelEvent(handler.event);
      for (ViewController<?, ?> plugin : plugins) {
        plugin.clearListener();
      }
      return false;
    } catch (Exception e) {
      LogUtil.error(getPageName(), "update view failed", e);
      return true;
    }
  }

  /**
   * 显示正文(View或者提示)
   */
  protected void showStatusView(View statusView) {
    // Nothing happens until the layouts and content exist and the view is created; a null status
    // view switches back to the content.
    if (null == tipLayout || null == contentLayout || null == contentView) {
      return;
    }
    if (!viewCreated) {
      return;
    }
    if (null == statusView) {
      showContent(false);
      return;
    }

    // The same status view instance is kept in place; a different one replaces everything in
    // `tipLayout`.
    boolean exists = false;
    int count = tipLayout.getChildCount();
    for (int i = 0; i < count; i++) {
      if (tipLayout.getChildAt(i) == statusView) {
        exists = true;
        break;
      }
    }
    if (!exists) {
      tipLayout.removeAllViews();
      RelativeLayout.LayoutParams p =
          new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
      p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
      tipLayout.addView(statusView, p);
    }

    showTip(true);
  }

  protected final void showTip(boolean animation) {
    animateSwitch(animation, contentLayout, tipLayout);
  }

  protected final void showContent(boolean animation) {
    animateSwitch(animation, tipLayout, contentLayout);
  }

  public void setAnimationEnabled(boolean animationEnabled) {
    this.animationEnabled = animationEnabled;
  }

  // ================================================================================
  public int getRequestCode(@NonNull String key) {
    // Data is always null here, so the same key within `DUPLICATE_CYCLE` returns the same code.
    return getControllerModel().getUiRequest().getOrCreateCode(key, null);
  }

  public int createRequestCode(@NonNull String key, @Nullable ActivityResultCallback callback) {
    int code = getControllerModel().getUiRequest().getOrCreateCode(key, null);
    if (callback != null) {
      // Stored under `key`, which is the request name that `onActivityResult` looks up.
      resultCallbacks.put(key, callback);
    }
    return code;
  }

  @Nullable public Request getRequest(int requestCode) {
    Request request = getControllerModel().getUiRequest().takeRequest(requestCode);
    if (request == null) {
      return null;
    }
    return request;
  }

  @Nullable public void cancelRequest(String key) {
    // Only the registry entry is removed; a callback registered for the key stays in
    // `resultCallbacks`.
    getControllerModel().getUiRequest().removeRequest(key);
  }

  // ================================================================================

  /**
   * 隐藏hidden并显示shown，允许时使用动画过渡
   */
  protected final void animateSwitch(boolean animation, View hidden, View shown) {
    // Switches instantly unless the caller asks for animation and animation is enabled on this
    // page.
    if (!animation || !animationEnabled) {
      hidden.setVisibility(View.GONE);
      shown.setVisibility(View.VISIBLE);
      return;
    }
    // Cross-fades from the current animator, and the listener clears the field when the animation
    // ends or is cancelled.
    CrossFadeHelper.crossFade(animator, hidden, shown, new Animator.AnimatorListener() {
      @Override public void onAnimationStart(Animator animation) {

      }

      @Override public void onAnimationEnd(Animator animation) {
        animator = null;
      }

      @Override public void onAnimationCancel(Animator animation) {
        animator = null;
      }

      @Override public void onAnimationRepeat(Animator animation) {

      }
    });
  }

  @NonNull public TimingTracker getLoader() {
    return loader;
  }

  @NonNull public abstract M createModel(Uri uri);

  /**
   * The page's name, for logs and events.
   */
  @NonNull public abstract String getPageName();

  @NonNull @Override public String getName() {
    return getPageName();
  }

  /**
   * 加载数据
   */
  protected abstract void loadData();

  public void onViewDestroyed() {

  }

  public void onBeforeViewRelease() {

  }

  /**
   * View创建完成后，暴露给开发者。
   */
  public void onContentReady() {

  }

  @NonNull
  protected final M resolveModel(@NonNull M model) {
    return model;
  }

  protected void onRequestResult(@NonNull Request request, int resultCode, Intent data) {

  }

  public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
    return false;
  }


  private static class PendingEvent {
    @Nullable private final Throwable trace;
    @NonNull private final Model.BaseEvent event;

    private PendingEvent(@Nullable Throwable trace, @NonNull Model.BaseEvent event) {
      this.trace = trace;
      this.event = event;
    }
  }

  private static class ControllerHandler extends WeakHandler<FragmentController<?, ?>> {

    /**
     * Event being dispatched, read by `tryUpdateView` while `refreshStatus` runs.
     */
    Model.BaseEvent event;

    private ControllerHandler(FragmentController<?, ?> view) {
      super(view);
    }

    /**
     * Skips delivery once the controller has been collected, and skips the refresh while its view is
     * released. It logs any refresh error, then clears the in-flight slot under the lock and schedules
     * the next queued event, so events arrive one message at a time in FIFO order.
     */
    @Override public void dispatchMessage(Message msg) {
      FragmentController<?, ?> dynamicHost = getOwner();
      if (dynamicHost == null) {
        return;
      }
      PendingEvent pendingEvent = (PendingEvent) msg.obj;
      // Prints the stack of the post that queued this event, when one was captured.
      if (null != pendingEvent.trace) {
        pendingEvent.trace.printStackTrace();
      }
      try {
        switch (msg.what) {
          case PENDING_WHAT_UPDATE:
            event = pendingEvent.event;
            // A released view skips the refresh, but the queue still advances below.
            if (dynamicHost.view != null) {
              dynamicHost.refreshStatus();
            }
            break;
          default:
            return;
        }
      } catch (Throwable t) {
        LogUtil.error(dynamicHost.getPageName(), "update MVC View failed", t);
      }
      // Frees the in-flight slot under the lock before the next queued event is scheduled.
      dynamicHost.lock.writeLock().lock();
      try {
        dynamicHost.currentEvent = null;
        if (!dynamicHost.pendingEvents.isEmpty()) {
          dynamicHost.scheduleEvent();
        }
      } finally {
        dynamicHost.lock.writeLock().unlock();
      }
      super.dispatchMessage(msg);
    }
  }
}
