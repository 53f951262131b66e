/*
 * Holder for a MapAttr row that shows nothing and binds no data.
 */
package com.melvario.yomemory.common.book.ui.attr.array;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItemView;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

/**
 * empty array attribute holder
 *
 */
public class EmptyArrayHolder extends AttrItemView<AttrItem.MapAttr> {
    public EmptyArrayHolder(@NonNull DataSource dataSource, @NonNull ViewGroup parent) {
        // An empty box. onBind ignores its data and always returns false.
        super(dataSource, parent, R.layout.common_empty_box);
    }

    /**
     * false here matches the finished-bind result of the other holders in this package, which
     * return true only when they cannot bind.
     */
    @Override
    public boolean onBind(@NonNull AttrItem.MapAttr data, @NonNull ModelHost host,
                        @NonNull ModelView view) {
        return false;
    }
}
