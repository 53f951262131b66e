/*
 * Wraps a list of enum attribute entries into one list item, handing the list straight to the base
 * class.
 */
package com.melvario.yomemory.v2.book.ui.attr;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;

import java.util.List;

class AttrEnumListHolder extends AttrItem.ItemListAttr<AttrEnumViewHolder> {

    AttrEnumListHolder(@NonNull List<AttrEnumViewHolder> items) {
        super(items);
    }

}
