/*
 * Fragment view base that shows a model as a RecyclerView list and keeps its scroll position.
 * createView inflates the layout and finds the list; setupList then installs a layout manager,
 * item decorations and a fresh adapter. onModelEvent chooses between a full rebuild and a plain
 * refresh, then restores the saved scroll position. A ScrollStateSaver, made lazily and reset in
 * each createView, carries scroll state through the Bundle methods.
 */
package com.melvario.yomemory.common.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.ScrollStateSaver;
import org.melvario.ui.StateHandler;
import org.melvario.ui.adapter.BaseViewHolder;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.ui.adapter.RecyclerViewHost;

/** list controller basic implementation. */
public abstract class RecyclerListController<D, M extends StatefulModel>
    extends FragmentView<M> implements RecyclerViewHost, StateHandler {
  /**
   * Assigned in createView and null before that.
   */
  @NonNull
  private RecyclerView recyclerView;
  /**
   * Tied to the current RecyclerView; cleared in createView so the next one is made for the new
   * list.
   */
  private ScrollStateSaver scrollListener;
  private ItemAdapter<D, ? extends RecyclerListController<D, M>, ? extends
      BaseViewHolder<D, ?>> adapter;
  /**
   * Decorations added by the last setupList, kept so the next call can remove exactly those.
   */
  private final List<RecyclerView.ItemDecoration> decorations = new ArrayList<>();

  protected RecyclerListController(@NonNull FragmentController<M, ?> controller) {
    super(controller);
  }

  @Override
  public ViewGroup createView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
    // With no activity attached this returns null and recyclerView stays unassigned.
    if (getActivity() == null) return null;
    ViewGroup root = (ViewGroup) inflater.inflate(getLayoutId(), null);
    recyclerView = (RecyclerView) findView(root, getListViewId());
    // Dropping the old saver makes getScrollListener bind a new one to the list just found.
    scrollListener = null;
    recyclerView.addOnScrollListener(getScrollListener());
    return root;
  }

  @Override
  @NonNull
  public final RecyclerView getRecyclerView() {
    return recyclerView;
  }

  @SuppressWarnings("unchecked")
  protected <A extends MultiTypeAdapter<D, ? extends RecyclerListController<D, M>>> A
  getOrCreateAdapter() {
    // Creates the adapter on first use only; setupList later replaces it every time it runs.
    if (adapter == null) {
      adapter = createAdapter();
    }
    return (A) adapter;
  }

  protected abstract ItemAdapter<D, ? extends RecyclerListController<D, M>, ? extends
      BaseViewHolder<D, ?>> createAdapter();

  protected int getLayoutId() {
    return R.layout.common_list_view;
  }

  protected int getListViewId() {
    return R.id.common_ListView;
  }

  @NonNull
  protected RecyclerView.LayoutManager createLayoutManager(@NonNull Activity activity) {
    return new LinearLayoutManager(activity);
  }

  @Override
  public final void restoreState(@NonNull Bundle savedInstanceState) {
    // Saved state must be read back before the position can be applied.
    getScrollListener().restoreState(savedInstanceState);
    getScrollListener().restorePosition();
  }

  @Override
  public final void saveState(@NonNull Bundle outState) {
    getScrollListener().saveState(outState);
  }

  @Override
  public void onModelEvent(Model.BaseEvent event) {
    if (getActivity() == null) return;
    M model = getModel();
    // A full rebuild happens when there is no adapter yet, on the model's first show, or while the
    // model is loadable; otherwise the existing adapter is only told its data changed.
    if (adapter == null || model.isFirstShow() || model.isLoadable()) {
      setupList();
      // Marking the model shown and clearing its changes sends later events down the cheaper
      // refresh path until the model becomes loadable again.
      model.markShown();
      model.clearChanges();
    } else {
      adapter.notifyDataSetChanged();
    }
    scrollListener.restorePosition();
  }

  protected ScrollStateSaver getScrollListener() {
    if (scrollListener == null) {
      scrollListener = new ScrollStateSaver(recyclerView);
    }
    return scrollListener;
  }

  protected void setupList() {
    FragmentActivity activity = getActivity();
    if (activity == null) return;
    RecyclerView.LayoutManager layoutManager = createLayoutManager(activity);
    recyclerView.setLayoutManager(layoutManager);
    // Old decorations are removed first so repeated setups do not stack dividers or spacing.
    for (RecyclerView.ItemDecoration itemDecoration : decorations) {
      recyclerView.removeItemDecoration(itemDecoration);
    }
    decorations.clear();
    List<? extends RecyclerView.ItemDecoration> itemDecorations = createItemDecorations(activity);
    if (itemDecorations != null) {
      for (RecyclerView.ItemDecoration itemDecoration : itemDecorations) {
        decorations.add(itemDecoration);
        recyclerView.addItemDecoration(itemDecoration);
      }
    }
    adapter = createAdapter();
    recyclerView.setAdapter(adapter);
  }

  @Nullable
  protected List<? extends RecyclerView.ItemDecoration> createItemDecorations(@NonNull Activity
                                                                                  activity) {
    return null;
  }

  protected int indexOf(@NonNull D domain) {
    MultiTypeAdapter adapter = getOrCreateAdapter();
    // Returns -1 when there is no adapter; otherwise the adapter's own index result.
    if (adapter != null) return adapter.indexOf(domain);
    return -1;
  }

  @Override
  public void onDestroyView() {
  }
}
