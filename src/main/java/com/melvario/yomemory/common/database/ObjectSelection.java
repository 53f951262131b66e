/*
 * Describes a selection of objects for one gid, with arrays of selected and excluded ids and an
 * optional per-book map of labels. findLabel looks up the book's map by the object's book id and
 * then the label by the object URL from UrlUtil.buildObjectUrl. It returns null when either level
 * is missing.
 */
package com.melvario.yomemory.common.database;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.util.UrlUtil;

import java.util.Map;

/**
 * 对物件的选择
 */
public class ObjectSelection {

    private long gid = -1;

    @NonNull
    private long[] selectedIds = {};

    @NonNull
    private long[] excludedIds = {};

    private Map<Long, Map<String, ObjectLabel>> objectsByBook;

    private ObjectSelection() {
    }

    /**
     * The excluded array is kept as passed rather than copied, and selectedIds stays empty; with
     * no ids given, varargs supplies an empty array.
     */
    public ObjectSelection(final long gid, final @NonNull long... excludedIds) {
        this.gid = gid;
        this.excludedIds = excludedIds;
    }

    public long getGid() {
        return this.gid;
    }

    @NonNull
    public long[] getSelectedIds() {
        return this.selectedIds;
    }

    @NonNull
    public long[] getExcludedIds() {
        return this.excludedIds;
    }

    @Nullable
    public ObjectLabel findLabel(final @NonNull BookItemDescriptor object) {
        // The label map is optional, so a selection without one answers null for every object.
        if (null == this.objectsByBook) {
            return null;
        }
        final Map<String, ObjectLabel> objectLabelMap = this.objectsByBook.get(object.getBookId());
        if (null == objectLabelMap) {
            return null;
        }
        return objectLabelMap.get(UrlUtil.buildObjectUrl(object));
    }
}
