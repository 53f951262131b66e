/*
 * Pairs an attribute's metadata with the tag object picked for it, so one enum value becomes an
 * attribute entry.
 */
package com.melvario.yomemory.v2.book.ui.attr;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;

import org.melvario.model.AttributeMeta;
import org.melvario.model.DynamicObject;

class AttrEnumViewHolder extends AttrItem.AbstractAttr<DynamicObject> {

    AttrEnumViewHolder(@NonNull AttributeMeta meta, @NonNull DynamicObject value) {
        super(meta, value);
    }

}
