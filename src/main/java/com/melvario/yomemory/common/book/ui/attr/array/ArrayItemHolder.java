/*
 * Base for holders that show a single array entry. It narrows AttrItemView to ArrayItem data and
 * passes the layout id through unchanged.
 */
package com.melvario.yomemory.common.book.ui.attr.array;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.melvario.yomemory.common.book.ui.attr.holder.AttrItemView;

import org.melvario.ui.adapter.DataSource;

/**
 * item holder of attribute array
 *
 */
public abstract class ArrayItemHolder<D extends ArrayItem<?>>
        extends AttrItemView<D> {

    protected ArrayItemHolder(@NonNull DataSource adapter, @NonNull ViewGroup parent,
            @NonNull int layoutId) {
        super(adapter, parent, layoutId);
    }
}
