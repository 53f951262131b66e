/*
 * Base RecyclerView adapter for lists whose rows carry a checkable selector tied to a shared
 * PickSelection model, which it takes from the adapter item. createHolder records each holder's
 * selector, so that in single-selection mode a user check can uncheck all the other recorded
 * selectors. Each bind rewires the row's selector to the row's current key. User changes are
 * written to the selection model and then passed to the optional SelectionListener. A
 * SelectionBinder installed in the constructor can also mark a bound row selected and ask the
 * weakly held controller to refresh.
 */
package com.melvario.yomemory.common.ui.pick;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.melvario.ui.ActivityProvider;
import org.melvario.ui.Selectable2;
import org.melvario.ui.adapter.BaseAdapter;
import org.melvario.ui.adapter.BaseViewHolder;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public abstract class PickAdapter<K, D, M extends PickSelection<K>, V extends PickItem<K, M>, VH extends PickViewHolder<K, D, M, V, ?>> extends BaseAdapter {

    /**
     * Held weakly so the adapter does not keep the controller alive; getPickController and
     * SelectionBinder both cope with it being collected.
     */
    @NonNull
    final WeakReference<PickController<K, M>> controller;
    /**
     * Filled by createHolder for clearOtherSelections; entries are only added, so it holds the
     * selector of each holder created so far.
     */
    private final Set<Selectable2> holders = new HashSet<>();
    /**
     * Read only by SelectionBinder, where a row it accepts is skipped by automatic selection.
     */
    @Nullable
    private ItemFilter<D> filter = null;
    @Nullable
    private SelectionListener<K, D> listener = null;

    @Override
    public BaseViewHolder createViewHolder(ViewGroup parent, int viewType, @NonNull ActivityProvider item, @NonNull LayoutInflater inflater) {
        // noinspection unchecked
        return createHolder(parent, viewType, (V) item, inflater);
    }

    @Override
    public void bindItem(BaseViewHolder vh, int position) {
        // noinspection unchecked
        bindItem((VH) vh, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((VH) holder, position);
    }

    protected PickAdapter(@NonNull V item, PickController<K, M> controller, @NonNull RecyclerView recyclerView) {
        super(item);
        this.controller = new WeakReference<>(controller);
        super.setBinder(new SelectionBinder<>(item, recyclerView, this));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <CTRL extends PickController<K, M>> CTRL getPickController() {
        // With no adapter item there is no selection model, so null is returned even while the
        // controller is still reachable.
        if (getAdapterItem() == null) {
            return null;
        }
        return (CTRL) controller.get();
    }

    /**
     * Recording the selector here is what lets clearOtherSelections reach every created row; a
     * null holder is passed back unchanged.
     */
    public final VH createHolder(ViewGroup parent, int viewType, @NonNull V item, @NonNull LayoutInflater inflater) {
        final VH h;
        h = createViewHolder(parent, viewType, item, inflater);
        if (h == null) {
            return null;
        }
        Selectable2 s = h.getSelector();
        if (s != null) {
            holders.add(s);
        }
        return h;
    }

    public void bindItem(final VH viewHolder, final int position) {
        V item = getAdapterItem();
        if (item == null) {
            return;
        }
        final Selectable2 selector = viewHolder.getSelector();
        if (selector != null) {
            final K key = getKey(position);
            // A null key detaches the old listener and binds only the row's data.
            if (key == null) {
                selector.setOnCheckChangeListener(null);
                super.bindItem(viewHolder, position);
                return;
            }
            final PickSelection<K> s = item.getPickSelection();
            // noinspection unchecked
            final D d = (D) getItem(position);
            // The holder may come from another row, and its old listener captured that row's key,
            // so it is removed before setChecked to keep it from reacting to this update.
            selector.setOnCheckChangeListener(null);
            selector.setChecked(s.isSelected(key));
            selector.setOnCheckChangeListener(new Selectable2.OnCheckChangeListener() {
                @Override
                public boolean onCheckChanged(Selectable2 checkable, boolean checked, boolean byUser) {
                    // Changes not flagged as made by the user are acknowledged but leave the model
                    // and the listener untouched.
                    if (!byUser) {
                        return true;
                    }
                    s.setSelected(key, checked);
                    // In single mode setSelected has already cleared the other keys in the model;
                    // this only unchecks the other visible selectors, while rows bound later read
                    // their state through isSelected.
                    if (checked && s.isSingle()) {
                        clearOtherSelections(checkable);
                    }
                    SelectionListener<K, D> listener = getListener();
                    if (listener != null) {
                        listener.onSelectionChanged(key, d, checked);
                    }
                    return true;
                }
            });
        }
        super.bindItem(viewHolder, position);
    }

    @Nullable
    protected ItemFilter<D> getFilter() {
        return filter;
    }

    protected void setFilter(@Nullable ItemFilter<D> filter) {
        this.filter = filter;
    }

    @Nullable
    protected SelectionListener<K, D> getListener() {
        return listener;
    }

    protected void setListener(@Nullable SelectionListener<K, D> listener) {
        this.listener = listener;
    }

    /**
     * Unchecks each recorded selector except the clicked one, skipping those already unchecked.
     */
    private void clearOtherSelections(@NonNull Selectable2 clicked) {
        for (Selectable2 selector : holders) {
            if (!selector.isChecked() || selector == clicked) {
                continue;
            }
            selector.setChecked(false);
        }
    }

    @Nullable
    protected abstract VH createViewHolder(ViewGroup parent, int viewType, @NonNull V item, @NonNull LayoutInflater inflater);

    /**
     * A null key marks a row that takes no part in selection.
     */
    @Nullable
    protected abstract K getKey(int position);

    public interface ItemFilter<D> {
        boolean accept(int position, @NonNull D item);
    }

    public interface SelectionListener<K, D> {
        boolean onSelectionChanged(@NonNull K itemKey, @NonNull D item, boolean selected);
    }

    private static class SelectionBinder<K, D, M extends PickSelection<K>, V extends PickItem<K, M>, A extends PickAdapter<K, D, M, V, ? extends PickViewHolder>> extends BaseAdapter.Binder<D, V> {

        private final WeakReference<A> adapter;

        public SelectionBinder(@NonNull V item, @NonNull RecyclerView recyclerView, @NonNull A adapter) {
            super(item, recyclerView);
            this.adapter = new WeakReference<>(adapter);
        }

        /**
         * Marks the row's key selected and asks the controller to refresh. It returns quietly on a
         * collected adapter, a null key, a filter that accepts the row, an already selected key, a
         * selection that is not single, or a collected controller.
         */
        @Override
        public void bindSelection(int position, D object, @NonNull V item) {
            A adapter = this.adapter.get();
            if (adapter == null) {
                return;
            }
            K key = adapter.getKey(position);
            if (key == null) {
                return;
            }
            ItemFilter<D> f = adapter.getFilter();
            if (f != null && f.accept(position, object)) {
                return;
            }
            PickSelection<K> s = item.getPickSelection();
            if (s.isSelected(key)) {
                return;
            }
            if (!s.isSingle()) {
                return;
            }
            PickController<K, M> c = adapter.controller.get();
            if (c == null) {
                return;
            }
            // In single mode this replaces any earlier key instead of adding to it, because
            // setSelected clears the set first.
            s.setSelected(key, true);
            c.notifyChanged();
        }
    }
}
