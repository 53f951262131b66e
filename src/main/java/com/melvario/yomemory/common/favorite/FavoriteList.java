/*
 * Model behind the favorites page and, when deleteList is true, the recycle bin. updateFavorites
 * takes a freshly loaded list plus the book accessors it needs. If the elements match the current
 * list it stops early; otherwise it resets, regroups the items into allData by book and entity,
 * and recounts tags. removeFavorite and removeFavorites both shrink objectFavorite and raise the
 * FAV_CHANGED bit for observers. SortOrder lists the sort choices that FavoriteOptions stores.
 */
package com.melvario.yomemory.common.favorite;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.UiOption;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.AbstractPickedDataModel;
import com.melvario.yomemory.common.book.ui.map.tag.TagMapHelper;
import com.melvario.yomemory.common.book.ui.filter.PickModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

public class FavoriteList extends AbstractPickedDataModel<FavoriteItem, PickModel> {
    /**
     * Change bit 4 (1 << 2), passed to markChanged whenever the favorite list content changes.
     */
    static final int FAV_CHANGED = 1 << 2;
    @NonNull
    private final List<FavoriteItem> objectFavorite = new ArrayList<>();
    @NonNull
    Map<Long, BookAccessor> bcMap = new HashMap<>();
    private final boolean deleteList;
    @NonNull
    private FavoriteOptions uiOption = new FavoriteOptions();

    protected FavoriteList(final boolean deleteList, @Nullable final Uri uri) {
        super(uri);
        this.deleteList = deleteList;
    }

    protected final boolean isDeleteList() {
        return deleteList;
    }

    @NonNull
    public FavoriteOptions getFavoriteOptions() {
        return uiOption;
    }

    @Override
    @NonNull
    public UiOption getUiOption() {
        return getFavoriteOptions();
    }

    @Override
    @NonNull
    public PickModel createLayerFilter() {
        return new PickModel() {
            @Override
            public boolean hasNoBooks() {
                return true;
            }
        };
    }

    @Override
    public void reset() {
        super.reset();
        markChanged(FAV_CHANGED);
        allData.clear();
        objectFavorite.clear();
    }

    @NonNull
    public List<FavoriteItem> getObjectFavorite() {
        return objectFavorite;
    }

    void updateFavorites(@NonNull List<FavoriteItem> newList, @NonNull Map<Long, BookAccessor> bcMap) {
        // Accessors are merged before the sameness check, so later removals can resolve book ids
        // even when the list itself has not changed.
        this.bcMap.putAll(bcMap);
        // When the new list has the same elements as the current one, the method returns without
        // reset, so no change bit is raised.
        if (CollectionUtils.sameElements(objectFavorite, newList))
            return;
        // refresh
        reset();
        objectFavorite.addAll(newList);
        for (FavoriteItem item : newList) {
            YoClass oc = item.getData().getObject().getEntity();
            // Precondition: every item's book id must already have an accessor in bcMap, from this
            // call or an earlier one, for this lookup to reach its book.
            EncryptedBook book = this.bcMap.get(item.getBookId()).getBook();
            // Groups by (book, entity). Example: three items of the same entity in one book share
            // one list, while an item of that entity from a second book gets its own list.
            List<FavoriteItem> list = allData.get(book, oc);
            if (null == list) {
                list = new ArrayList<>();
                allData.put(book, oc, list);
            }
            list.add(item);
        }
        rebuildTagIndex();
    }

    void rebuildTagIndex() {
        // Recomputes per-tag counts over allData, using each item's DynamicObject, then raises
        // change bit 512.
        TagMapHelper.applyCounts(getPickState(), allData, new TagMapHelper.ItemConverter<FavoriteItem>() {
            @Override
            @NonNull
            public DynamicObject convert(@NonNull final FavoriteItem item) {
                return item.getData();
            }
        });
        markChanged(512);
    }

    public void removeFavorite(@NonNull final FavoriteItem item) {
        // The checked state changes before the removal check. In the main list the item becomes
        // checked with the current time; in the delete list it is cleared to 0.
        item.setChecked(!isDeleteList());
        // Only an item that was actually in the list also leaves its allData group and raises
        // FAV_CHANGED. An absent item only has its checked state changed.
        if (objectFavorite.remove(item)) {
            List<FavoriteItem> list = allData.get(bcMap.get(item.getBookId()).getBook(), item.getData().getObject().getEntity());
            if (null != list)
                list.remove(item);
            markChanged(FAV_CHANGED);
        }
    }

    public void removeFavorites(List<FavoriteItem> list) {
        if (CollectionUtils.isEmpty(list))
            return;
        // Removes from the flat list only. FAV_CHANGED is raised once for the whole batch, even
        // when none of the items were present.
        for (FavoriteItem item : list)
            objectFavorite.remove(item);
        markChanged(FAV_CHANGED);
    }

    enum SortOrder {
        NAME_ASC(R.string.fav_list_sort_name_asc, true), //
        NAME_DESC(R.string.fav_list_sort_name_desc, false), //
        TIME_ASC(R.string.fav_list_sort_time_asc, true), //
        TIME_DESC(R.string.fav_list_sort_time_desc, false);

        final int hint;
        private final boolean ascending;

        SortOrder(final int hint, final boolean ascending) {
            this.hint = hint;
            this.ascending = ascending;
        }

        @NonNull
        public static SortOrder fromName(@NonNull final String s, @NonNull final SortOrder ts) {
            for (final SortOrder item : values())
                if (ObjectUtils.equalsLoosely(item.name(), s))
                    return item;
            return ts;
        }

        public boolean isAscending() {
            return ascending;
        }
    }

}
