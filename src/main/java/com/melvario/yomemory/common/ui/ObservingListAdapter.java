/*
 * Adapter that rebuilds its items whenever its own data-changed notification fires while it is
 * attached to a RecyclerView. Attaching registers an inner observer and detaching unregisters it,
 * so notifyDataSetChanged leads on to loadItems and then setItems.
 */
package com.melvario.yomemory.common.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.adapter.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

/** Observing list adapter. */
public abstract class ObservingListAdapter<D, M extends StatefulModel, V extends FragmentView<M>>
    extends MultiTypeAdapter<D, V> {

  /**
   * A single observer per adapter, so register and unregister act on the same object.
   */
  private final DataObserver dataObserver = new DataObserver();

  protected ObservingListAdapter(@NonNull V view) {
    super(view);
  }

  protected ObservingListAdapter(@NonNull V view,
      @Nullable ItemAdapter.ClickListener<D, V> viewFactory) {
    super(view, viewFactory);
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    registerAdapterDataObserver(dataObserver);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    unregisterAdapterDataObserver(dataObserver);
  }

  private class DataObserver extends RecyclerView.AdapterDataObserver {
    @SuppressWarnings("unchecked")
    @Override
    public void onChanged() {
      V view = getController();
      // With no controller the list is replaced by an empty one instead of being loaded.
      List<? extends ViewTypeItem<D>> items = (view == null ? new ArrayList<ViewTypeItem<D>>()
          : loadItems(view));
      setItems(items);
    }
  }
}
