/*
 * Holds the data behind a tag map: each book's objects grouped by entity class in allData, a photo
 * list per book, and picked groups keyed by source name. Every mutator first calls markChanged. A
 * YO_CHANGE_FLAG change clears the picks, so addData fills them again with its new objects, while
 * setAllData and putObjects leave them empty. The test constructors take mock photos, routes and
 * tracks, and persist hands the pick state and allData to TagMapHelper.
 */
package com.melvario.yomemory.common.book.ui.map.tag;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.map.BaseMapPage;
import com.melvario.yomemory.common.book.ui.map.PhotoLayerFilter;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.pick.TagNameInfo;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.DoubleKeyMap;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.util.CollectionUtils;

public abstract class TagMapModel extends BaseMapPage<DynamicObject, PhotoLayerFilter> {
    @NonNull
    private final Map<EncryptedBook, List<PhotoBookItem>> photos = new HashMap<>();

    public TagMapModel(@Nullable Uri uri, @NonNull TagCache tagCache) {
        super(uri, tagCache);
    }

    /**
     * Test constructor: routes and tracks go to the base, and mock photos are loaded through
     * setPhotos, which also marks PHOTO_CHANGE_FLAG.
     */
    public TagMapModel(boolean test,
                       @NonNull TagCache tagCache, @Nullable TagNameInfo tags,
                       @Nullable Map<EncryptedBook, List<PhotoBookItem>> mockPhotos,
                       @Nullable Map<EncryptedBook, List<TrackData>> mockRoutes,
                       @Nullable Map<EncryptedBook, List<TrackData>> mockTracks) {
        super(test, tagCache, tags, mockRoutes, mockTracks);
        if (mockPhotos != null) {
            setPhotos(mockPhotos);
        }
    }

    public TagMapModel(boolean test, @NonNull TagCache tagCache, @Nullable TagNameInfo tags) {
        this(test, tagCache, tags, null, null, null);
    }

    /**
     * The flag is a bit mask, so a call carrying several flags still clears the picks whenever the
     * YO bit is among them.
     */
    @Override
    public void markChanged(int flag) {
        super.markChanged(flag);
        // YO_CHANGE_FLAG: object data changed
        if ((flag & YO_CHANGE_FLAG) != 0) {
            clearPicked();
        }
    }

    @Override
    public void reset() {
        super.reset();
        // YO_CHANGE_FLAG also runs clearPicked, and it does so before photos is cleared.
        markChanged(PHOTO_CHANGE_FLAG);
        markChanged(YO_CHANGE_FLAG);
        photos.clear();
    }

    /**
     * Returns true only when the base is empty, no book has photos and no class list in allData
     * holds an object. Null and empty lists both count as empty, so a book whose lists are all
     * empty still counts as empty.
     */
    @Override
    public boolean isEmpty() {
        if (!super.isEmpty()) return false;
        for (List<PhotoBookItem> photoBookItems : photos.values()) {
            if (!photoBookItems.isEmpty()) {
                return false;
            }
        }
        for (Map<YoClass, List<DynamicObject>> models : allData.firstMaps()) {
            for (List<DynamicObject> data : models.values()) {
                if (data != null && !data.isEmpty()) return false;
            }
        }
        return true;
    }

    /**
     * Stores the whole newData map under the empty-string pick key. Each object is then appended
     * to allData under its book and entity class, and to the pick group named by that class's
     * source name, with lists and maps created on first use. Example: two objects of one class in
     * one book give a two-item allData list and a two-item list in that source's group. Objects
     * are appended, so adding one twice lists it twice.
     */
    public void addData(@NonNull Map<EncryptedBook, List<DynamicObject>> newData) {
        // YO_CHANGE_FLAG runs clearPicked here, before the new objects are stored.
        markChanged(YO_CHANGE_FLAG);
        putPicked(TagTypeShowNode.emptyString(), newData);
        for (Map.Entry<EncryptedBook, List<DynamicObject>> entry : newData.entrySet()) {
            EncryptedBook book = entry.getKey();
            for (DynamicObject object : entry.getValue()) {
                YoClass yoClass = object.getObject().getEntity();
                List<DynamicObject> list = allData.get(book, yoClass);
                if (list == null) {
                    list = new ArrayList<>();
                    allData.put(book, yoClass, list);
                }
                list.add(object);

                String sourceName = TagTypeShowNode.sourceName(yoClass);
                Map<EncryptedBook, List<DynamicObject>> map = getPicked(sourceName);
                if (map == null) {
                    map = new HashMap<>();
                    putPicked(sourceName, map);
                }
                List<DynamicObject> objectList = map.get(book);
                if (objectList == null) {
                    objectList = new ArrayList<>();
                    map.put(book, objectList);
                }
                objectList.add(object);
            }
        }
    }

    /**
     * Replaces every entry of allData with the entries of data.
     */
    public void setAllData(@NonNull DoubleKeyMap<EncryptedBook, YoClass, List<DynamicObject>> data) {
        markChanged(YO_CHANGE_FLAG);
        // The cached picks are cleared by markChanged before allData is replaced.
        allData.clear();
        allData.putAll(data);
    }

    /**
     * Sets the list for one book and class. The YO_CHANGE_FLAG mark clears all picks, not just
     * this class's.
     */
    public final void putObjects(EncryptedBook config, @NonNull YoClass source, @Nullable List<DynamicObject> list) {
        markChanged(YO_CHANGE_FLAG);
        allData.put(config, source, list);
    }

    /**
     * Hands the current pick state and allData to TagMapHelper.applyCounts; nothing in this model
     * is changed here.
     */
    public void persist() {
        TagMapHelper.applyCounts(getPickState(), allData);
    }

    @NonNull
    public Map<EncryptedBook, List<PhotoBookItem>> getPhotos() {
        return photos;
    }

    /**
     * Marks PHOTO_CHANGE_FLAG, then replaces every book's photos with the entries of the given
     * map.
     */
    public final void setPhotos(@NonNull Map<EncryptedBook, List<PhotoBookItem>> photos) {
        markChanged(PHOTO_CHANGE_FLAG);
        this.photos.clear();
        this.photos.putAll(photos);
    }

    /**
     * Marks the photo change, then appends the photos to this book's list through
     * CollectionUtils.addAllToList.
     */
    public final void addPhotos(@NonNull EncryptedBook config, @Nullable Collection<PhotoBookItem> photos) {
        markChanged(PHOTO_CHANGE_FLAG);
        CollectionUtils.addAllToList(this.photos, config, photos);
    }

    public final void removePhotos(EncryptedBook config, @Nullable Collection<PhotoBookItem> photos) {
        markChanged(PHOTO_CHANGE_FLAG);
        CollectionUtils.addAllToList(this.photos, config, photos);
    }
}
