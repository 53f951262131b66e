/*
 * Base for a page's view object. It reaches its model only through a controller that it holds
 * weakly. It refuses a controller that has no activity. `createView` builds the content, and
 * `onViewAttached` then runs after binding.
 */
package org.melvario.mvc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import org.melvario.util.LogUtil;

public abstract class ControllerView<M extends Model> implements ModelHost<M> {

  /**
   * Weak, so the view does not keep its controller alive.
   */
  private final WeakReference<? extends ModelView<M, ?>> controllerRef;

  <OWNER extends ModelView<M, ?>> ControllerView(@NonNull OWNER controller) {
    if (controller.provideActivity() == null) {
      throw new IllegalArgumentException("activity is invalid");
    }
    this.controllerRef = new WeakReference<>(controller);
  }

  @Override @Nullable public final <OWNER extends ModelView<M, ?>> OWNER getOwner() {
    // Unchecked cast to whatever owner type the caller expects; null once the controller has been
    // collected.
    return (OWNER) controllerRef.get();
  }

  @Override @NonNull public final M getModel() {
    ModelView controller = getOwner();
    // A collected controller is logged and then raised as `IllegalStateException`, so callers
    // never receive a null model.
    if (controller == null) {
      IllegalStateException error = new IllegalStateException(
          "Illegal MVC state, cannot get the YoController, was it destroyed?", null);
      LogUtil.warn("YoView", "Illegal MVC state, cannot get the YoController, was it destroyed?",
          error);
      throw error;
    }
    return (M) controller.getModel();
  }

  /**
   * 初始化视图，在该方法创建ContentView，并返回。
   */
  @Override public abstract ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container);

  /**
   * 当视图和控制器绑定之后调用，该方法在{@link #createView(LayoutInflater, ViewGroup)}之后调用。
   *
   * @param contentView View内容区域的视图
   */
  public void onViewAttached(@NonNull ViewGroup contentView) {

  }

  /**
   * 处理Model变更事件，更新视图。
   *
   * @param event 触发本次更新的事件
   */
  public abstract void onModelEvent(Model.BaseEvent event);
}
