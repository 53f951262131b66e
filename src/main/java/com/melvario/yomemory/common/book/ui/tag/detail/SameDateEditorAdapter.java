/*
 * Builds an editable attribute list from the objects recorded on the same day as an owner, plus
 * default entry rows for each object type that can still take another entry. createAdapter returns
 * a loader that reads the OwnerDetail.EditableOwnerDetail model, asks the book's AttrBoxBuilder
 * for rows, and creates holders that all share the controller's listener. Tapping an object type
 * on a row opens the page's tag editor for that type. A filter drops rows of a Time addon whose
 * object_time spec has the DATE logic type.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.common.book.ui.attr.holder.AttrActionListener;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrBoxBuilder;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.RecyclerListController;

import org.melvario.model.AttributeMeta;
import org.melvario.model.AttributeSpec;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.addon.AddonDefine;
import org.melvario.addon.BaseAddon;
import org.melvario.addon.TimeAddon;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.CollectionUtils;
import org.melvario.util.MimeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SameDateEditorAdapter extends RecyclerListController<AttrItem, OwnerDetail.EditableOwnerDetail> {
    /**
     * Built in the constructor from the page and handed to every holder that createHolder makes.
     */
    private SameDateEditorListener listener;

    @Override
    protected ItemAdapter createAdapter() {
        // The loader also serves as the item adapter, so a subclass that overrides createLoader
        // changes what this returns too.
        return createLoader();
    }

    protected SameDateEditorAdapter(@NonNull SameDateEditorPage page) {
        super(page);
        listener = new SameDateEditorListener(page);
    }

    protected SameDateEditorLoader createLoader() {
        return new SameDateEditorLoader(this);
    }

    /**
     * Passes true to the base listener, where the viewer and tag-and-owner listeners pass false.
     */
    private class SameDateEditorListener extends AttrActionListener.BaseActionListener {
        public SameDateEditorListener(@NonNull SameDateEditorPage page) {
            super(page, true);
        }

        @Override
        public void openObjectDetail(@NonNull YoClass value) {
            // If the controller no longer has an owner page, the tap does nothing.
            SameDateEditorPage page = (SameDateEditorPage) SameDateEditorAdapter.this.getOwner();
            if (null == page) return;
            page.showTagEditor(value);
        }
    }

    /**
     * Static, so it reaches the controller only through getHost, which can return null.
     */
    private static class SameDateEditorLoader
            extends ListPresenter<AttrItem, OwnerDetail.EditableOwnerDetail, SameDateEditorAdapter> {
        private SameDateEditorLoader(@NonNull SameDateEditorAdapter adapter) {
            super(adapter);
        }

        @Override
        protected
        @NonNull
        List<MultiTypeAdapter.ViewTypeItem<AttrItem>> buildItems(@NonNull OwnerDetail.EditableOwnerDetail model) {
            List<MultiTypeAdapter.ViewTypeItem<AttrItem>> items = new ArrayList<>();

            SameDateEditorAdapter adapter = getHost();
            // With no host or no page the list stays empty and nothing is shown.
            if (null == adapter) return items;
            SameDateEditorPage page = (SameDateEditorPage) adapter.getOwner();
            if (null == page) return items;

            AttrBoxBuilder<?> box = model.getBook().getAttributeAdapter();
            // One filter instance is reused for every same-day object.
            DateAttributeFilter filter = new DateAttributeFilter();
            // For each type, that type's object rows come first, followed by its default rows if
            // it gets any.
            Map<YoClass, List<DynamicObject>> map = model.getSameDay().getSameDayObjects();
            if (!CollectionUtils.isEmpty(map)) {
                for (Map.Entry<YoClass, List<DynamicObject>> en : map.entrySet()) {

                    for (DynamicObject object : en.getValue()) {
                        // Each object gets its own group, headed by its type's resolved name, with
                        // false passed where the viewer passes true for the owner's own rows.
                        CollectionUtils.addCollectionItems(items, box.buildItems(
                                DrawableFactory.resolve(object.getObject().getEntity().getNameDesc()),
                                object, this, model.objectCache, false, filter));
                    }

                    YoClass type = en.getKey();
                    // Example: a type with two same-day objects whose Time addon datetime
                    // attribute is unique gets no default rows. A type with an empty list, no Time
                    // addon, or a non-unique datetime attribute keeps create true and gets them.
                    boolean create = true;
                    if (!CollectionUtils.isEmpty(en.getValue())) {
                        TimeAddon addon = (TimeAddon) type.findAddon("Time");
                        if (null != addon) {
                            create = !addon.getDatetimeAttr().isUnique();
                        }
                    }
                    if (create) {
                        // Default rows are built from the type alone, without any object.
                        CollectionUtils.addCollectionItems(items, box.buildDefaultItems(type, this));
                    }
                }
            }

            return items;
        }

        @Override
        protected ItemAdapter.ItemViewHolder<AttrItem, ?> createHolder(
                @NonNull Class clazz,
                @NonNull SameDateEditorAdapter adapter,
                @NonNull ViewGroup parent,
                @NonNull ViewGroup.LayoutParams layoutParams) {
            // Reads the model from the page rather than from buildItems, and returns no holder
            // when the page is gone.
            SameDateEditorPage page = (SameDateEditorPage) adapter.getOwner();
            if (null == page) return null;
            final OwnerDetail model = (OwnerDetail) page.getModel();
            return model.getBook().getAttributeAdapter().createView(
                    clazz, this, parent, model.objectCache, adapter.listener);
        }

        @Override
        protected ViewGroup createContainer(
                @NonNull Class<? extends ItemAdapter.ItemViewHolder<AttrItem, ?>> clazz,
                @NonNull SameDateEditorAdapter adapter, @NonNull LayoutInflater inflater) {
            // The container layout is chosen from the holder class.
            return AttrBoxBuilder.inflateLayout(clazz, inflater);
        }
    }

    /**
     * Keeps a row when it has no TimeAddon, when the addon has no config, or when there is no
     * object_time spec. It drops a row only when that spec's logic type equals DATE. meta and
     * value are never read, so all rows of such an addon are dropped together.
     */
    private static class DateAttributeFilter implements AttrBoxBuilder.ItemFilter {

        @Override
        public boolean accept(@Nullable BaseAddon addon, @NonNull AttributeMeta meta, @Nullable String value) {
            if (!TimeAddon.class.isInstance(addon)) return true;

            TimeAddon timeAddon = (TimeAddon) addon;
            AddonDefine config = timeAddon.getConfig();
            if (null == config) return true;
            AttributeSpec attr = config.getAttributeMap().get("object_time");
            if (null == attr) return true;
            return !MimeType.TimeMimeType.DATE.equals(attr.getLogicType());
        }

    }
}
