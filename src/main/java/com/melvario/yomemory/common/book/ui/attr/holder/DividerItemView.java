/*
 * Separator row with no data of its own; its look comes entirely from the divider layout it
 * inflates, and the base class still handles any title.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

public class DividerItemView extends AttrItemView<AttrItem.StringAttr> {

    protected DividerItemView(@NonNull DataSource dataSource, @NonNull ViewGroup parent) {
        super(dataSource, parent, R.layout.attr_addon_divider_item);
    }

    @Override
    public boolean onBind(@NonNull AttrItem.StringAttr item, @NonNull ModelHost host,
            @NonNull ModelView modelView) {
        // No views are bound here, so the result is always false.
        return false;
    }
}
