/*
 * Builds the attribute list items for a book and the view holders that show them. For each tag
 * node, an optional addon becomes section items, while any other addon has its effective
 * attributes turned into ordered entries. Enum values are resolved through the tag cache into
 * single entries, and a batch of those entries is wrapped into one group item. Title items and the
 * view factory are kept in step: a title item names AttrTitleViewHolder as its view type, and
 * createView builds that holder itself. Every other holder type is passed to the base builder.
 */
package com.melvario.yomemory.v2.book.ui.attr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrActionListener;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrBoxBuilder;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrSetHolder;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.v4.book.rating.RatingAttr;

import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.model.AttributeMeta;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;

import java.util.Collection;
import java.util.List;

public class AttrViewHolderFactoryV2 extends AttrBoxBuilder<BookAccessor> {

    public AttrViewHolderFactoryV2(@NonNull BookAccessor accessor) {
        super(accessor);
    }

    @NonNull
    @Override
    public String getName() {
        return "AttrViewHolderFactoryV2";
    }

    /**
     * An optional root addon is added to the section items. Otherwise the attribute items built
     * from the addon's effective attributes are appended to the node list. The all and
     * enableAttrList lists are passed through only on that second path.
     */
    @Override
    protected void collectTagNode(@NonNull BaseAddon rootAddon, @NonNull List<OrderedItem> node,
                                  @NonNull DynamicObject object, @NonNull TagCache tagCache,
                                  boolean readOnly, @Nullable ItemFilter filter,
                                  @NonNull List<MultiTypeAdapter.ViewTypeItem<AttrItem>> sectionItems,
                                  @NonNull List<AttrItem.AbstractAttr> all,
                                  @NonNull List<AttrItem.BooleanAttr> enableAttrList) {
        if (rootAddon.isOptional()) {
            addSectionItems(sectionItems, object, rootAddon, tagCache, readOnly, filter);
        } else {
            Collection<? extends OrderedItem> item = collectAttrItems(object, rootAddon, rootAddon
                    .getEffectiveAttrs(), tagCache, readOnly, filter, all, enableAttrList);
            node.addAll(item);
        }
    }

    /**
     * Builds a title row whose text is the entity's name description resolved by DrawableFactory,
     * with an empty string as the value. It is tagged with AttrTitleViewHolder so createView below
     * can build its view.
     */
    @Override
    protected MultiTypeAdapter.ViewTypeItem<AttrItem> createDictItem(@NonNull AddonObject addon,
                                                                     RatingAttr duration) {

        return new MultiTypeAdapter.ViewTypeItem<>(AttrTitleViewHolder.class,
                new AttrItem.StringAttr(DrawableFactory.resolve(addon.getObject().getEntity()
                        .getNameDesc()), ""));
    }

    /**
     * Looks the value up as a tag in the cache and wraps it only if the result is a DynamicObject.
     * A missing tag, or one of another type, logs a warning and returns null, so the caller gets
     * no entry for that value.
     */
    @Nullable
    @Override
    protected AttrItem.AbstractAttr createEnumItem(@NonNull final TagCache tagCache, @NonNull
                                                   final AttributeMeta meta, @NonNull final
                                                   String value) {
        MutableObject.MutableObjectHolder v = tagCache.getTag(value);
        if (v != null && DynamicObject.class.isInstance(v)) {
            DynamicObject tag = (DynamicObject) v;
            return new AttrEnumViewHolder(meta, tag);
        }
        LogUtil.warn("AttrViewHolderFactoryV2", "enum object not found: " + value, null);
        return null;
    }

    /**
     * Casts every entry to AttrEnumViewHolder, which matches what createEnumItem returns, then
     * groups them in one AttrEnumListHolder shown through AttrSetHolder.
     */
    @Override
    protected MultiTypeAdapter.ViewTypeItem<AttrItem> createEnumGroup(@NonNull List<AttrItem
            .AbstractAttr> items) {
        return new MultiTypeAdapter.ViewTypeItem<AttrItem>(AttrSetHolder.class, new
                AttrEnumListHolder(CollectionUtils.castList(items, AttrEnumViewHolder.class)));
    }

    /**
     * The unchecked cast holds because it is reached only when holderClass is exactly
     * AttrTitleViewHolder. All other classes are left to the base builder.
     */
    @Override
    public <T extends ItemAdapter.ItemViewHolder> T createView(@NonNull Class<T> holderClass,
                                                               @NonNull ListPresenter<?, ?, ?>
                                                                       dataSource,
                                                               @NonNull ViewGroup parent,
                                                               @NonNull TagCache tagCache,
                                                               @NonNull AttrActionListener
                                                                       actionListener) {
        if (AttrTitleViewHolder.class == holderClass) {
            return (T) new AttrTitleViewHolder(dataSource, parent);
        }
        return super.createView(holderClass, dataSource, parent, tagCache, actionListener);
    }
}
