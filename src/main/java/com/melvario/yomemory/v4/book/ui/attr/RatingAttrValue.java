/*
 * Wraps one attribute's metadata with the enum item it resolved to, so enum tags can be grouped
 * into RatingAttrGroup.
 */
package com.melvario.yomemory.v4.book.ui.attr;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;

import org.melvario.model.AttributeMeta;
import org.melvario.model.EnumItem;

class RatingAttrValue extends AttrItem.AbstractAttr<EnumItem> {
    RatingAttrValue(@NonNull AttributeMeta attr, @NonNull EnumItem value) {
        super(attr, value);
    }
}
