package com.melvario.yomemory.v2.book;

import android.support.annotation.NonNull;

import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;

/**
 * Book page
 */
public class BookPage extends com.melvario.yomemory.common.book.BookPage {

    /**
     * A begin or end time of 0 means unset. The short constructor passes 0 for both, and
     * PageDateAttribute writes a date heading only when the begin time is above zero.
     */
    private long beginTime = 0;

    private long endTime = 0;

    /**
     * File ID of the page icon; TimedKey.ZERO_ID means no icon, matching what BookPageDao.loadIcon
     * returns when none is linked.
     */
    private long icon = TimedKey.ZERO_ID;

    /**
     * @param id        object ID
     * @param gid       group ID
     * @param parentId  parent ID
     * @param title     display name
     * @param beginTime begin time
     * @param endTime   end time
     */
    public BookPage(final long id, final long gid, final long parentId, @NonNull final String title, final long
        beginTime, final long endTime) {
        super(id, gid, parentId, title);

        setBeginTime(beginTime);
        setEndTime(endTime);
    }

    /**
     * @param bookPage  book page
     * @param beginTime begin time
     * @param endTime   end time
     */
    public BookPage(@NonNull final com.melvario.yomemory.common.book.BookPage bookPage, final long beginTime, final long
        endTime) {
        super(bookPage);
        setBeginTime(beginTime);
        setEndTime(endTime);
    }

    /**
     * @param id    page ID
     * @param title page title
     */
    public BookPage(final long id, @NonNull final String title) {
        // Default group, zero parent ID and an unset time range.
        this(id, TypedItem.DEFAULT_ID, TimedKey.ZERO_ID, title, 0, 0);
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(final long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(final long endTime) {
        this.endTime = endTime;
    }

    public final long getIcon() {
        return icon;
    }

    public final void setIcon(final long icon) {
        this.icon = icon;
    }
}
