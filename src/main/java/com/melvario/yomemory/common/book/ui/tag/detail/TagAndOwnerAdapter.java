/*
 * Lists a tag's own attributes under a fixed heading, followed by the attributes of each object
 * that refers to the tag. The loader reads OwnerDetail through the page and builds rows with the
 * book's AttrBoxBuilder, using localized headings. Holders share one listener whose
 * openObjectDetail does nothing. In each referring object's group, rows whose reference value
 * points back to this same tag are filtered out.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrActionListener;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrBoxBuilder;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.RecyclerListController;
import com.melvario.yomemory.common.util.UrlUtil;

import org.melvario.model.AttributeMeta;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.ValueType;
import org.melvario.model.YoClass;
import org.melvario.addon.BaseAddon;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.CollectionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TagAndOwnerAdapter extends RecyclerListController<AttrItem, OwnerDetail> {
    /**
     * Passed to every holder that createHolder makes.
     */
    private final AttrActionListener listener;

    @Override
    protected ItemAdapter createAdapter() {
        return createLoader();
    }

    protected TagAndOwnerAdapter(@NonNull TagAndOwnerPage page) {
        super(page);
        // Passes false to the base listener, as the same-date viewer does.
        listener = new AttrActionListener.BaseActionListener(page, false) {
            @Override
            public void openObjectDetail(@NonNull YoClass value) {
                //disabled!!!
            }
        };
    }

    protected TagAndOwnerLoader createLoader() {
        return new TagAndOwnerLoader(this);
    }

    private static class TagAndOwnerLoader extends ListPresenter<AttrItem, OwnerDetail, TagAndOwnerAdapter> {
        protected TagAndOwnerLoader(@NonNull TagAndOwnerAdapter adapter) {
            super(adapter);
        }

        @Override
        @NonNull
        protected List<? extends MultiTypeAdapter.ViewTypeItem<AttrItem>> buildItems(@NonNull OwnerDetail model) {
            List<MultiTypeAdapter.ViewTypeItem<AttrItem>> items = new ArrayList<>();
            TagAndOwnerPage page = (TagAndOwnerPage) getHostOwner();
            // Without an owner page the list stays empty.
            if (null == page) return items;

            AttrBoxBuilder<?> box = model.getBook().getAttributeAdapter();

            //tag info
            CollectionUtils.addCollectionItems(items,
                    box.buildItems(page.getString(R.string.tag_detail_attributes),
                            model.getObject(), this, model.objectCache, true, null));

            UrlUtil.buildObjectUrl(model.getBookId(), model.getObject());
            // Captured as final locals so the anonymous filter below can compare against them.
            final String tagType = model.getType();
            final long tagId = model.getId();
            // hides references that point back to this tag
            AttrBoxBuilder.ItemFilter filter = new AttrBoxBuilder.ItemFilter() {
                @Override
                public boolean accept(@Nullable BaseAddon addon, @NonNull AttributeMeta meta, @Nullable String value) {
                    // Non-reference rows are always kept. A reference that does not parse is
                    // dropped. Example: with tagId 7, a reference parsing to the same type and id
                    // 7 is hidden, while one with the same type and id 8 is kept.
                    if (ValueType.REFERENCE == meta.getValueType()) {
                        ObjectDescriptor gid = ObjectDescriptor.ObjectDescriptors.parse(value);
                        if (null == gid) return false;
                        return !(tagType.equals(gid.getType()) && tagId == gid.getId());
                    } else {
                        return true;
                    }
                }
            };
            // A LinkedHashMap, so the groups follow the map's insertion order of types. The types
            // themselves get no heading row.
            LinkedHashMap<YoClass, List<DynamicObject>> map = model.getYobjectOwner();
            //link info
            if (!CollectionUtils.isEmpty(map)) {
                for (List<DynamicObject> objects : map.values()) {
                    for (DynamicObject object : objects) {
                        // Each referring object's heading is tag_detail_reference_by_object,
                        // formatted with that object's resolved type name.
                        CollectionUtils.addCollectionItems(items, box.buildItems(
                                page.getString(R.string.tag_detail_reference_by_object,
                                        DrawableFactory.resolve(object.getObject().getEntity().getNameDesc())),
                                object, this, model.objectCache, false, filter));
                    }
                }
            }

            return items;
        }

        @Override
        protected ItemAdapter.ItemViewHolder<AttrItem, ?> createHolder(
                @NonNull Class clazz,
                @NonNull TagAndOwnerAdapter adapter,
                @NonNull ViewGroup parent,
                @NonNull ViewGroup.LayoutParams layoutParams) {
            // Reads the model from the page and returns no holder once the page is gone.
            TagAndOwnerPage page = (TagAndOwnerPage) adapter.getOwner();
            if (null == page) return null;
            final OwnerDetail model = (OwnerDetail) page.getModel();
            return model.getBook().getAttributeAdapter().createView(
                    clazz, this, parent, model.objectCache, adapter.listener);
        }

        @Override
        protected ViewGroup createContainer(
                @NonNull Class<? extends ItemAdapter.ItemViewHolder<AttrItem, ?>> clazz,
                @NonNull TagAndOwnerAdapter adapter, @NonNull LayoutInflater inflater) {
            // The container layout is chosen from the holder class.
            return AttrBoxBuilder.inflateLayout(clazz, inflater);
        }
    }
}
