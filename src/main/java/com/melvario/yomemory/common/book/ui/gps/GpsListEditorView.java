/*
 * A recycler list of GPS items with dividers, in which tapping a row, its edit view or its remove
 * view calls the owning page's onExport, onSelect or onRemove. ItemActionHandler forwards row taps
 * to onItemClick. ItemHolder finds optional title, subtitle, edit and remove views by ids its
 * subclass returns, binds name and description, and sends edit and remove clicks back through the
 * adapter's controller. Each route drops the action when the page or item is missing.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.ui.RecyclerListController;
import com.melvario.yomemory.common.ui.decoration.OrientedDividerDecoration;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;


import java.util.Collections;
import java.util.List;

public abstract class GpsListEditorView<T extends GpsItem, M extends GpsInfoListModel<T>>
        extends RecyclerListController<T, M> {

    @SuppressWarnings("ConstantConditions")
    protected GpsListEditorView(@NonNull final FragmentController<M, ?> controller) {
        super(controller);
    }

    @Nullable
    @Override
    protected List<OrientedDividerDecoration> createItemDecorations(@NonNull final Activity root) {
        // A single decoration, so rows are separated by a divider.
        return Collections.singletonList(new OrientedDividerDecoration(root, 1));
    }

    /**
     * A plain row tap goes to the page's onExport, not to editing, which comes from the edit view.
     */
    protected final void onItemClick(@NonNull final T item) {
        final GpsListEditorPage page = getOwner();
        if (page == null) {
            return;
        }
        page.onExport(item);
    }

    protected final void onItemEdit(@NonNull final T item) {
        final GpsListEditorPage page = getOwner();
        if (page == null) {
            return;
        }
        page.onSelect(item);
    }

    protected final void onItemRemove(@NonNull final T item) {
        final GpsListEditorPage page = getOwner();
        if (page == null) {
            return;
        }
        page.onRemove(item);
    }

    public static class ItemActionHandler<T extends GpsItem>
            extends org.melvario.ui.adapter.ItemAdapter.ItemClickHandler<T, GpsListEditorView<T, ?>> {

        public ItemActionHandler(@NonNull final GpsListEditorView view) {
            // The handler is built on the view's RecyclerView, and its onItemClick sends row taps
            // back to the view's onItemClick.
            super(view, view.getRecyclerView());
        }

        @Override
        public void onItemClick(final int position, final T item, @NonNull final GpsListEditorView<T, ?> view) {
            view.onItemClick(item);
        }
    }

    public static abstract class ItemHolder<T extends GpsItem, A extends DataSource>
            extends org.melvario.ui.adapter.ItemAdapter.ItemViewHolder<T, A> {
        protected final TextView titleView;
        protected final TextView subtitleView;
        protected final View editView;
        protected final View removeView;

        @SuppressWarnings("ConstantConditions")
        protected ItemHolder(
                @NonNull final A adapter,
                @NonNull final ViewGroup parent,
                @LayoutRes final int resource) {
            super(adapter, parent, resource);

            // An id of 0 means the subclass has no such view. The field is then null, and the bind
            // and click code check for that.
            @IdRes final int titleViewId = getTitleViewId();
            if (titleViewId != 0) {
                titleView = findView(itemView, titleViewId);
            } else {
                titleView = null;
            }

            @IdRes final int subtitleViewId = getSubtitleViewId();
            if (subtitleViewId != 0) {
                subtitleView = findView(itemView, subtitleViewId);
            } else {
                subtitleView = null;
            }

            @IdRes final int editViewId = getEditViewId();
            if (editViewId != 0) {
                editView = findView(itemView, editViewId);
                // clickListener is a field initializer, which Java runs after super(...) returns
                // and before this body, so it is already set here.
                editView.setOnClickListener(clickListener);
            } else {
                editView = null;
            }

            @IdRes final int removeViewId = getRemoveViewId();
            if (removeViewId != 0) {
                removeView = findView(itemView, removeViewId);
                removeView.setOnClickListener(clickListener);
            } else {
                removeView = null;
            }
        }

        @Override
        protected boolean bindItemWithController(
                @NonNull final T data, @NonNull final LayoutInflater inflater,
                @NonNull final ModelHost model, @NonNull final ModelView view) {

            // Only title and subtitle are bound. The edit and remove views need nothing per item,
            // because the click handler reads the current item when clicked.
            if (titleView != null) {
                titleView.setText(data.getName());
            }

            if (subtitleView != null) {
                subtitleView.setText(data.getDesc());
            }
            return false;
        }

        protected abstract
        @IdRes
        int getTitleViewId();

        protected abstract
        @IdRes
        int getSubtitleViewId();

        protected abstract
        @IdRes
        int getEditViewId();

        protected abstract
        @IdRes
        int getRemoveViewId();

        protected final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The adapter's controller is cast to GpsListEditorView, so the adapter must be
                // owned by one. A missing owner, controller or current item drops the click.
                final DataSource owner = getOwner();
                if (owner == null) {
                    return;
                }
                final GpsListEditorView view = (GpsListEditorView) owner.getController();
                if (view == null) {
                    return;
                }
                final T item = getCurrentItem();
                if (item == null) {
                    return;
                }
                // The clicked view's id is matched against the subclass ids. If edit and remove
                // shared an id, edit would take the click.
                if (getEditViewId() == v.getId()) {
                    view.onItemEdit(item);
                } else if (getRemoveViewId() == v.getId()) {
                    view.onItemRemove(item);
                }
            }
        };
    }
}
