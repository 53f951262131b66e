/*
 * Groups the enum attribute values built by AttrViewHolderFactoryV4 into one list item shown by
 * AttrSetHolder.
 */
package com.melvario.yomemory.v4.book.ui.attr;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;

import java.util.List;

class RatingAttrGroup extends AttrItem.ItemListAttr<RatingAttrValue> {

    RatingAttrGroup(@NonNull List<RatingAttrValue> items) {
        super(items);
    }
}
