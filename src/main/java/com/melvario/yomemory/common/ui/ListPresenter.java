/*
 * Adapter base whose items are computed from the view's model rather than stored and replaced.
 * Each load asks the view for its model and hands it to buildItems, while setItems refuses any
 * replacement.
 */
package com.melvario.yomemory.common.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.adapter.ItemAdapter;

import java.util.List;

/** List Presenter. */
public abstract class ListPresenter<D, M extends StatefulModel, V extends FragmentView<M>>
    extends MultiTypeAdapter<D, V> {
  protected ListPresenter(@NonNull V view) {
    this(view, null);
  }

  protected ListPresenter(@NonNull V view, @Nullable ItemAdapter.ClickListener<D, V> viewFactory) {
    super(view, viewFactory);
  }

  @Override
  @NonNull
  protected final List<? extends ViewTypeItem<D>> loadItems(@NonNull V view) {
    // Final so every load goes through buildItems with the view's current model.
    return buildItems(view.getModel());
  }

  @Override
  protected void setItems(@NonNull List<? extends ViewTypeItem<D>> items) {
    throw new UnsupportedOperationException("list is immutable");
  }

  @NonNull
  protected abstract List<? extends ViewTypeItem<D>> buildItems(@NonNull M model);
}
