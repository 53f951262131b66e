/*
 * Builds a read-only attribute list for an owner: the owner object's own rows first, then rows for
 * every object recorded on the same day. The same-day objects are merged across types and ordered
 * by time. The loader reads the page through getHostOwner and uses the book's AttrBoxBuilder both
 * to build rows and to create holders, and all holders share one listener whose openObjectDetail
 * does nothing. Same-day rows pass through a filter that drops rows of a Time addon whose
 * object_time spec has the DATE logic type.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.common.book.BookDependentPage;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SameDateViewerAdapter extends RecyclerListController<AttrItem, OwnerDetail> {
    /**
     * One listener instance, passed to every holder that createHolder makes.
     */
    private final SameDateViewerListener listener;

    @Override
    protected ItemAdapter createAdapter() {
        return createLoader();
    }

    protected SameDateViewerAdapter(@NonNull SameDateViewerPage page) {
        super(page);
        listener = new SameDateViewerListener(page);
    }

    protected SameDateViewerLoader createLoader() {
        return new SameDateViewerLoader(this);
    }

    private class SameDateViewerLoader extends ListPresenter<AttrItem, OwnerDetail, SameDateViewerAdapter> {
        protected SameDateViewerLoader(@NonNull SameDateViewerAdapter adapter) {
            super(adapter);
        }

        @Override
        @NonNull
        protected List<? extends MultiTypeAdapter.ViewTypeItem<AttrItem>> buildItems(@NonNull OwnerDetail model) {
            List<MultiTypeAdapter.ViewTypeItem<AttrItem>> items = new ArrayList<>();

            SameDateViewerPage page = (SameDateViewerPage) getHostOwner();
            // Without an owner page the list stays empty.
            if (null == page) return items;

            AttrBoxBuilder<?> box = model.getBook().getAttributeAdapter();

            // The owner's rows get a null filter, so none of its attributes are dropped, and the
            // true flag; same-day rows below get false.
            CollectionUtils.addCollectionItems(items,
                    box.buildItems(DrawableFactory.resolve(model.getObject().getObject().getEntity().getNameDesc()),
                            model.getObject(), this, model.objectCache, true, null));

            AttrBoxBuilder.ItemFilter same = new SameDateViewerFilter();
            //associated info
            List<DynamicObject> sameDayObjects = new ArrayList<>();
            // Flattening removes the grouping by type, so the final order comes only from the sort
            // below.
            for (List<DynamicObject> tmp : model.getSameDay().getSameDayObjects().values()) {
                sameDayObjects.addAll(tmp);
            }
            // Sorts in ascending time order. Example: readTime values 1000 and 4000 give 1000 -
            // 4000 = -3000, so the first object is placed first.
            Collections.sort(sameDayObjects, new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject lhs, DynamicObject rhs) {
                    return compareByTime(lhs, rhs);
                }

                public int compareByTime(DynamicObject lhs, DynamicObject rhs) {
                    // Each compared object's entity is expected to have a Time addon, and each
                    // time value is read through that object's own addon.
                    TimeAddon lhsAddon = (TimeAddon) lhs.getObject().getEntity().findAddon("Time"),
                            rhsAddon = (TimeAddon) rhs.getObject().getEntity().findAddon("Time");
                    assert lhsAddon != null;
                    assert rhsAddon != null;
                    Long lhsValue = lhsAddon.readTime(lhs),
                            rhsValue = rhsAddon.readTime(rhs);
                    // The subtraction unboxes both Long values before the result is cast to int.
                    return (int) (lhsValue - rhsValue);
                }
            });
            for (DynamicObject object : sameDayObjects) {
                // Each same-day object gets its own group headed by its type's resolved name.
                CollectionUtils.addCollectionItems(items, box.buildItems(
                        DrawableFactory.resolve(object.getObject().getEntity().getNameDesc()),
                        object, this, model.objectCache, false, same));
            }

            return items;
        }

        @Override
        protected ItemAdapter.ItemViewHolder<AttrItem, ?> createHolder(
                @NonNull Class clazz,
                @NonNull SameDateViewerAdapter adapter,
                @NonNull ViewGroup parent,
                @NonNull ViewGroup.LayoutParams layoutParams) {
            // Reads the model from the page, not from buildItems, and returns no holder once the
            // page is gone.
            SameDateViewerPage page = (SameDateViewerPage) adapter.getOwner();
            if (null == page) return null;
            final OwnerDetail model = (OwnerDetail) page.getModel();
            return model.getBook().getAttributeAdapter().createView(
                    clazz, this, parent, model.objectCache, adapter.listener);
        }

        @Override
        protected ViewGroup createContainer(
                @NonNull Class<? extends ItemAdapter.ItemViewHolder<AttrItem, ?>> clazz,
                @NonNull SameDateViewerAdapter adapter, @NonNull LayoutInflater inflater) {
            // The container layout is chosen from the holder class.
            return AttrBoxBuilder.inflateLayout(clazz, inflater);
        }
    }

    /**
     * Passes false to the base listener. Its openObjectDetail is empty, so tapping an object type
     * on a row does nothing.
     */
    private static class SameDateViewerListener extends AttrActionListener.BaseActionListener {
        public SameDateViewerListener(@NonNull BookDependentPage page) {
            super(page, false);
        }

        @Override
        public void openObjectDetail(@NonNull YoClass value) {
        }
    }

    /**
     * Keeps a row when it has no TimeAddon, when the addon has no config, or when there is no
     * object_time spec. It drops a row only when that spec's logic type equals DATE, and it never
     * reads meta or value.
     */
    private static class SameDateViewerFilter implements AttrBoxBuilder.ItemFilter {

        @Override
        public boolean accept(@Nullable BaseAddon addon, @NonNull AttributeMeta meta, @Nullable String value) {
            if (!TimeAddon.class.isInstance(addon)) return true;
            TimeAddon timeAddon = (TimeAddon) addon;
            AddonDefine config = timeAddon.getConfig();
            if (null == config) return true;
            //check if date is required
            AttributeSpec attr = config.getAttributeMap().get("object_time");
            if (null == attr) return true;
            return !MimeType.TimeMimeType.DATE.equals(attr.getLogicType());
        }

    }
}
