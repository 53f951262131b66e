/*
 * Base view holder for attribute rows that takes care of the optional title before handing the
 * rest of the binding to subclasses. The constructor looks up the title TextView by the id that
 * getTitleResId returns. Each bind then hides or fills that view from the item's title and calls
 * onBind for the row-specific views.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.ObjectUtils;

public abstract class AttrItemView<D extends AttrItem<?>> extends
        ItemAdapter.ItemViewHolder<D, DataSource> {

    protected final TextView    titleView;

    @SuppressWarnings("ConstantConditions")
    public AttrItemView(@NonNull DataSource dataSource, @NonNull ViewGroup parent, int layoutId) {
        super(dataSource, parent, layoutId);
        // The inflated root must be a ViewGroup, or this cast throws ClassCastException.
        final ViewGroup itemView = (ViewGroup) this.itemView;
        @NonNull
        final int titleResId = getTitleResId();
        // An id of 0 means the layout has no title, and titleView stays null.
        this.titleView = titleResId == 0 ? null : (TextView) this.findView(itemView, titleResId);
    }

    /**
     * This method is final, so every subclass gets the same title handling and can change only
     * onBind.
     */
    @Override
    protected final boolean bindItemWithController(@NonNull D item,
            @NonNull LayoutInflater inflater, @NonNull ModelHost host,
            @NonNull ModelView modelView) {
        // titleView is null when getTitleResId returned 0; in that case the title handling is
        // skipped entirely.
        if (this.titleView != null) {
            if (ObjectUtils.isEmpty(item.getTitle())) {
                this.titleView.setVisibility(View.GONE);
            } else {
                this.titleView.setVisibility(View.VISIBLE);
                this.titleView.setText(item.getTitle());
            }
        }
        // The boolean from onBind is passed back unchanged to ItemAdapter as this method's result.
        return this.onBind(item, host, modelView);
    }

    protected int getTitleResId() {
        return R.id.attr_title;
    }

    public abstract boolean onBind(@NonNull D item, @NonNull ModelHost host,
            @NonNull ModelView modelView);
}
