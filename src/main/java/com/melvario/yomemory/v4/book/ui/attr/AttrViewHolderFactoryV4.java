/*
 * Builds the attribute list items of the book pages, adding a rating row type on top of
 * AttrBoxBuilder. Enum attributes are resolved from a tag URL, through a TagCache first and the
 * book's root node second, and gathered into a RatingAttrGroup. Dictionary items pair an addon
 * object with its rating and are drawn by RatingAttrViewHolder, which createView builds, while
 * other holder types go to the base builder.
 */
package com.melvario.yomemory.v4.book.ui.attr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.melvario.yomemory.common.book.ui.attr.holder.AttrActionListener;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrBoxBuilder;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem.AbstractAttr;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem.BooleanAttr;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrSetHolder;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter.ViewTypeItem;
import com.melvario.yomemory.common.util.EnumKey;
import com.melvario.yomemory.common.util.UrlUtil;
import com.melvario.yomemory.v4.book.config.BookContext;
import com.melvario.yomemory.v4.book.rating.RatingAttr;

import java.util.List;

import org.melvario.model.AttributeMeta;
import org.melvario.model.DynamicObject;
import org.melvario.model.EnumItem;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.CollectionUtils;

public class AttrViewHolderFactoryV4 extends AttrBoxBuilder<BookContext> {

    /**
     * Delegates to loadAttrItem and may return null for an unresolved URL.
     */
    @Nullable
    @Override
    protected AbstractAttr createEnumItem(@NonNull TagCache tagCache,
                                        @NonNull AttributeMeta attr,
                                        @NonNull String tagUrl) {
        return loadAttrItem(tagCache, attr, tagUrl);
    }

    public AttrViewHolderFactoryV4(@NonNull BookContext bookContext) {
        super(bookContext);
    }

    /**
     * Only adds the addon's section items to outputItems; the field list and the enum and boolean
     * lists are not touched here.
     */
    @Override
    protected void collectTagNode(@NonNull BaseAddon addon, @NonNull List<OrderedItem> sectionFieldList,
                              @NonNull DynamicObject obj,
                              @NonNull TagCache tagCache, boolean includeNullValue,
                              @Nullable ItemFilter filter,
                              @NonNull List<ViewTypeItem<AttrItem>> outputItems,
                              @NonNull List<AbstractAttr> enumAttrs,
                              @NonNull List<BooleanAttr> booleanAttrs) {
        addSectionItems(outputItems, obj, addon, tagCache, includeNullValue, filter);
    }

    /**
     * dictTag may be null; RatingAttrViewHolder then shows the row without stars or arrow.
     */
    @Override
    protected ViewTypeItem<AttrItem> createDictItem(@NonNull AddonObject enumObject,
                                                    RatingAttr dictTag) {
        return new ViewTypeItem<AttrItem>(RatingAttrViewHolder.class,
                                          new RatingAttrItem(enumObject, dictTag));
    }

    /**
     * Looks the tag URL up in the cache, or else parses it against the book database and, when it
     * names an EnumKey, finds the item by class and code in the root node. A found item is stored
     * in the cache and wrapped with its attribute; an unparsable URL or an unknown key gives null.
     */
    @Nullable
    protected RatingAttrValue loadAttrItem(@NonNull final TagCache tagCache,
                                           @NonNull final AttributeMeta attr,
                                           @NonNull final String tagUrl) {
        final BookContext bookContext = getBook();
        EnumItem enumItem = tagCache.getAttr(tagUrl);
        if (enumItem == null) {
            final Object entity = UrlUtil.parseUrl(bookContext.getDbManager(), tagUrl);
            if (entity != null && EnumKey.class.isInstance(entity)) {
                final EnumKey enumKey = (EnumKey) entity;
                enumItem = bookContext.getRootNode()
                        .findEnumItem(enumKey.getClazz(), enumKey.getCode());
            }
        }
        if (enumItem != null) {
            // Also runs on a cache hit, putting back the same item.
            tagCache.putAttr(tagUrl, enumItem);
            return new RatingAttrValue(attr, enumItem);
        }
        return null;
    }

    /**
     * Casts every collected enum attribute to RatingAttrValue, which holds as long as they come
     * from createEnumItem.
     */
    @Override
    protected ViewTypeItem<AttrItem> createEnumGroup(@NonNull List<AbstractAttr> enumAttrs) {
        return new ViewTypeItem<AttrItem>(AttrSetHolder.class,
                                          new RatingAttrGroup(
                                                  CollectionUtils.castList(enumAttrs, RatingAttrValue.class)));
    }

    /**
     * Only RatingAttrViewHolder is built here, from the presenter and container; the tag cache and
     * action listener are used only by the base builder.
     */
    @Override
    public <T extends ItemAdapter.ItemViewHolder> T createView(
            @NonNull Class<T> viewHolderType, @NonNull ListPresenter<?, ?, ?> listPresenter,
            @NonNull ViewGroup container, @NonNull TagCache componentCache,
            @NonNull AttrActionListener attrActionListener) {
        if (RatingAttrViewHolder.class == viewHolderType) {
            //noinspection unchecked
            return (T) new RatingAttrViewHolder(listPresenter, container);
        } else {
            return super
                    .createView(viewHolderType, listPresenter, container, componentCache,
                                      attrActionListener);
        }
    }

    @NonNull
    @Override
    public String getName() {
        return "AttrViewHolderFactoryV4";
    }
}
