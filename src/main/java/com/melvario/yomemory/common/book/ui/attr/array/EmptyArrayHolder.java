package com.melvario.yomemory.common.book.ui.attr.array;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItemView;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;

/**
 * empty array attribute holder
 *
 */
public class EmptyArrayHolder extends AttrItemView<AttrItem.MapAttr> {
    /**
     * Protected constructor.
     */
    protected EmptyArrayHolder() {
        // No adapter, parent or layout. bind ignores its data and always returns false.
        super(null, null, 0);
    }

    @Override
    public boolean onBind(@NonNull AttrItem.MapAttr data, @NonNull ModelHost host,
                        @NonNull ModelView view) {
        return false;
    }
}
