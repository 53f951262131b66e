/*
 * Keeps the objects of the same day grouped by object class and registers their tags in the
 * owner's tag cache whenever they are replaced. Both updateObjects and copyFrom clear the current
 * map first and return how many objects it holds afterwards. The owning page provides the book
 * used for tagging.
 */
package com.melvario.yomemory.common.book.ui.day;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.tag.TagCacheOwner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.YoClass;
import org.melvario.model.DynamicObject;
import org.melvario.util.CollectionUtils;

public class SameDayObjects {

    @NonNull
    private Map<YoClass, List<DynamicObject>> sameDayObjects
            = new LinkedHashMap<>();
    private final BookOwner page;
    private final TagCacheOwner tagPlug;

    public SameDayObjects(@NonNull final BookOwner page,
                          final TagCacheOwner tagPlug) {
        this.page = page;
        this.tagPlug = tagPlug;
    }

    @NonNull
    public Map<YoClass, List<DynamicObject>> getSameDayObjects() {
        return sameDayObjects;
    }

    /**
     * Clears first, so null or empty input leaves the map empty and returns 0 without touching the
     * book; the lists are stored as given, not copied.
     */
    public int updateObjects(
            @Nullable final Map<YoClass, List<DynamicObject>> map) {
        sameDayObjects.clear();
        if (CollectionUtils.isEmpty(map)) return 0;
        // Read only when there is something to tag; every list is tagged against this book.
        final EncryptedBook book = page.getBook().getBook();
        int size = 0;
        for (Map.Entry<YoClass, List<DynamicObject>> entry : map.entrySet()) {
            final List<DynamicObject> ol = entry.getValue();
            // Sums list sizes across classes: lists of 3 and 2 objects return 5. Each list must be
            // non-null, because its size is read.
            size += ol.size();
            sameDayObjects.put(entry.getKey(), ol);
            tagPlug.getTagCache().putTags(book, ol);
        }
        return size;
    }

    /**
     * A null source empties the map and returns 0; otherwise the source's map is read directly and
     * passed to updateObjects, which also tags its objects again.
     */
    public int copyFrom(@Nullable final SameDayObjects news) {
        sameDayObjects.clear();
        if (news == null) return 0;
        return updateObjects(news.sameDayObjects);
    }

}
