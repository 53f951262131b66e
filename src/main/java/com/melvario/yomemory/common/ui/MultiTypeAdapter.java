/*
 * Feeds an item adapter from a list of rows, each pairing data with the holder class that shows it
 * and a view-type number. The list is loaded lazily from the controller through loadItems on first
 * access, or replaced through setItems, and each change rebuilds a table from view type to class.
 * When a holder is needed, its view type is turned back into a class, a container is made, the
 * subclass's createHolder builds the holder, and the holder's root is sized to full width and
 * content height.
 */
package com.melvario.yomemory.common.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import org.melvario.mvc.FragmentView;
import org.melvario.ui.adapter.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiTypeAdapter<D, V extends FragmentView<?>>
        extends ItemAdapter<D, V, ItemAdapter.ItemViewHolder<D, ?>> {
    /**
     * Null until first loaded; every public accessor calls ensureItems before reading it.
     */
    private List<ViewTypeItem<D>> items = null;
    /**
     * Maps each view type to its holder class; rows that share a view type keep the class of the
     * last such row.
     */
    private SparseArray<Class> viewTypeClasses = null;

    protected MultiTypeAdapter(@NonNull final V view) {
        this(view, null);
    }

    protected MultiTypeAdapter(@NonNull final V view,
            @Nullable final ItemAdapter.ClickListener<D, V> factoryBuilder) {
        super(view, factoryBuilder);
    }

    @Override
    public final int getItemViewType(final int position) {
        ensureItems();
        // Unlike getItem, the position is not range-checked here, so the list's own bounds check
        // applies.
        return items.get(position).viewType;
    }

    @NonNull
    public final Class<? extends ItemViewHolder<D, ?>> getViewTypeClass(final int viewType) {
        ensureItems();
        final Class rtn = viewTypeClasses.get(viewType);
        // A view type that no current row carries is refused with a RuntimeException.
        if (rtn == null) {
            throw new RuntimeException("cannot find viewType: " + viewType);
        }
        return rtn;
    }

    @Override
    public final int getItemCount() {
        ensureItems();
        return items.size();
    }

    @Override
    public final D getItem(final int position) {
        ensureItems();
        // Out-of-range positions, including every position on an empty list, give null instead of
        // throwing.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position).data;
    }

    /**
     * Position of the first row whose data equals the given one, or -1 when no row holds it.
     */
    public final int indexOf(@NonNull final D data) {
        ensureItems();
        for (int i = 0; i < items.size(); i++) {
            if (data.equals(items.get(i).data)) {
                return i;
            }
        }
        return -1;
    }

    private void ensureItems() {
        if (items != null) {
            return;
        }

        // With no controller the list becomes empty but non-null, so loadItems is not tried again
        // until setItems supplies rows.
        final V fragment = getController();
        if (fragment == null) {
            items = new ArrayList<>();
        } else {
            // The loaded list is copied, so later changes to the returned list do not reach the
            // adapter.
            items = new ArrayList<>(loadItems(fragment));
        }
        rebuildViewTypes();
    }

    private void rebuildViewTypes() {
        viewTypeClasses = new SparseArray<>();
        for (final ViewTypeItem<D> item : items) {
            viewTypeClasses.put(item.viewType, item.viewClass);
        }
    }

    protected void setItems(@NonNull final List<? extends ViewTypeItem<D>> items) {
        // Copies the rows and rebuilds the view-type table at once, so getViewTypeClass sees the
        // new classes straight away.
        this.items = new ArrayList<>(items);
        rebuildViewTypes();
    }

    @NonNull
    protected abstract List<? extends ViewTypeItem<D>> loadItems(@NonNull final V fragment);

    /**
     * Hook that returns a custom container for a holder class; returning null falls back to the
     * common empty box.
     */
    @Nullable
    protected ViewGroup createContainer(@NonNull final Class<? extends ItemViewHolder<D, ?>> viewClass,
            @NonNull final V fragment, @NonNull final LayoutInflater inflater) {
        return null;
    }

    @Override
    protected final ItemViewHolder<D, ?> createItemViewHolder(final ViewGroup parent, final int viewType,
            @NonNull final V fragment, @NonNull final LayoutInflater inflater) {
        final Class<? extends ItemViewHolder<D, ?>> viewClass = getViewTypeClass(viewType);
        final ViewGroup containerView = createContainer(viewClass, fragment, inflater);

        // create standard item container
        ViewGroup container;
        if (containerView == null) {
            // Inflated with no parent, so the box has no layout params of its own.
            container = (ViewGroup) inflater.inflate(R.layout.common_empty_box, null);
        } else {
            container = containerView;
        }

        // Full width, height of the content.
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final ItemViewHolder<D, ?> holder = createHolder(viewClass, fragment, container, layoutParams);
        // A null holder from createHolder is refused with a RuntimeException naming the fragment
        // class and the holder class.
        if (holder == null) {
            throw new RuntimeException(
                    "create view holder failed: " + fragment.getClass().getName() + "." + viewClass
                            .getSimpleName());
        }
        // Only width and height are overwritten, so other fields of the holder's own params, such
        // as margins, are kept. A container inflated without a parent has none and takes these.
        final ViewGroup.LayoutParams itemLP = holder.itemView.getLayoutParams() == null ? layoutParams
                : holder.itemView.getLayoutParams();
        itemLP.width = layoutParams.width;
        itemLP.height = layoutParams.height;
        holder.itemView.setLayoutParams(itemLP);
        return holder;
    }

    protected abstract ItemViewHolder createHolder(@NonNull final Class viewClass,
            @NonNull final V fragment, @NonNull final ViewGroup container,
            @NonNull final ViewGroup.LayoutParams itemLP);

    public static class ViewTypeItem<D> {
        public final Class<? extends ItemViewHolder> viewClass;
        public final D data;
        public final int viewType;

        /**
         * The default view type is the holder class's hash code, so every row built with the same
         * class through this constructor shares one view type.
         */
        public ViewTypeItem(@NonNull final Class<? extends ItemViewHolder> viewClass,
                @NonNull final D data) {
            this(viewClass, data, viewClass.hashCode());
        }

        public ViewTypeItem(@NonNull final Class<? extends ItemViewHolder> viewClass,
                @NonNull final D data, final int viewType) {
            this.viewClass = viewClass;
            this.data = data;
            this.viewType = viewType;
        }
    }
}
