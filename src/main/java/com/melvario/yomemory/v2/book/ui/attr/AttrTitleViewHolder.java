/*
 * View holder for a title row, built from the attr_title_item layout under the given parent and
 * fed by the given data source.
 */
package com.melvario.yomemory.v2.book.ui.attr;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItemView;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

class AttrTitleViewHolder extends AttrItemView<AttrItem.StringAttr> {

    AttrTitleViewHolder(@NonNull DataSource dataSource, @NonNull ViewGroup parent) {
        super(dataSource, parent, R.layout.attr_title_item);
    }

    /**
     * Reads nothing from the string attribute and returns false in every case.
     */
    @Override
    public boolean onBind(@NonNull AttrItem.StringAttr item, @NonNull ModelHost host,
                           @NonNull ModelView view) {
        return false;
    }
}
