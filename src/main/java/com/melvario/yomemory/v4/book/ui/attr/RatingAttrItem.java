/*
 * List item pairing an addon object, titled by the drawable resolved from its entity's name
 * description, with the rating loaded for it, if any. A null rating makes RatingAttrViewHolder
 * draw the row without stars or navigation.
 */
package com.melvario.yomemory.v4.book.ui.attr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;
import com.melvario.yomemory.v4.book.rating.RatingAttr;

import org.melvario.model.DrawableFactory;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;

class RatingAttrItem extends AttrItem<AddonObject> {
    @Nullable
    RatingAttr rating;

    RatingAttrItem(@NonNull AddonObject enumObject, @Nullable RatingAttr rating) {
        super(DrawableFactory.resolve(enumObject.getObject().getEntity().getNameDesc()),
              enumObject);
        this.rating = rating;
    }

    @Nullable
    public RatingAttr getRating() {
        return rating;
    }
}
