/*
 * Stores and loads v2 book pages in the book_page_obj table, adding begin time, end time and a
 * diary file column to the common page storage. Inserts run in one transaction that also gives the
 * page the next show order among pages sharing its path. Reads go through BookPageMapper, which
 * builds each page from the cursor's time columns and then loads its icon through the object
 * relation table, so every mapped row costs one extra query. queryCursor selects pages whose time
 * span overlaps a requested range, ordered by begin time.
 */
package com.melvario.yomemory.v2.book.pagestore;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.gps.FileTable;
import com.melvario.yomemory.common.book.gps.PageTableManager;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.v2.book.BookPage;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.melvario.db.ColumnDef;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.db.CursorReader;
import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;

public class BookPageDao extends PageTableManager<BookPageTable, BookPage> {

    @Override
    @NonNull
    protected PageMapper mapper() {
        // Both hooks build a new mapper on each call, so no mapper state is shared between
        // queries.
        return createMapper();
    }

    @NonNull
    @Override
    protected CursorReader.ListReader getQuery() {
        return createMapper();
    }

    public BookPageDao() {
        super(BookPageTable.INSTANCE);
    }

    /**
     * @return new mapper
     */
    @NonNull
    protected BookPageMapper createMapper() {
        return new BookPageMapper(getBook());
    }

    @Override
    public boolean insertPage(@NonNull final BookPage item) {
        final BookContext book = getBook();
        book.startTransaction();
        try {
            // With three pages already counted for this path, the new page gets show order 4, and
            // that value is written to both the item and the row.
            final int showOrder = countByIds(item.getPath()) + 1;
            item.setShowOrder(showOrder);
            final Map<ColumnDef, Object> values = new HashMap<>();
            values.put(BookPageTable.title, item.getTitle());
            values.put(BookPageTable.path, BookHelper.joinLongs(item.getPath()));
            values.put(BookPageTable.showOrder, Integer.valueOf(showOrder));
            values.put(BookPageTable.BEGIN_TIME, Long.valueOf(item.getBeginTime()));
            values.put(BookPageTable.END_TIME, Long.valueOf(item.getEndTime()));
            values.put(BookPageTable.DIARY_FILE, item.getSourceFile());
            // A result of -1 means the insert failed; returning before markTransactionSuccessful
            // leaves the transaction unmarked when the finally block ends it.
            if (-1 == insertObject(item, values)) {
                return false;
            }
            book.markTransactionSuccessful();
        } catch (Exception e) {
            // Any exception becomes a false result, and the finally block still ends the
            // transaction.
            return false;
        } finally {
            book.endTransaction();
        }
        return true;
    }

    public boolean updateTimes(@NonNull final BookPage item) {
        final Map<ColumnDef, Object> values = new HashMap<>();
        values.put(BookPageTable.BEGIN_TIME, Long.valueOf(item.getBeginTime()));
        values.put(BookPageTable.END_TIME, Long.valueOf(item.getEndTime()));
        final boolean updated = updateObject(item, values);
        if (updated) {
            item.getObject().setModifiedTime(TypedItem.DEFAULT_ID);
        }
        return updated;
    }

    @NonNull
    @Override
    protected Cursor queryCursor(@NonNull final BookAccessor book, final long startTime, final long endTime) {
        // A page overlaps the range when it begins no later than endTime and ends no earlier than
        // startTime; for a range of 100 to 200, a page spanning 50 to 150 matches, while one
        // spanning 250 to 300 does not.
        final String sql = String.format(Locale.US, "SELECT * FROM %1$s WHERE ((%2$s <= %5$d) AND (%3$s >= %4$d)) ORDER BY %2$s",
            "book_page_obj", BookPageTable.BEGIN_TIME.name, BookPageTable.END_TIME.name, Long.valueOf(startTime),
            Long.valueOf(endTime));
        return getBook().rawQuery(sql, (String[]) null);
    }

    /**
     * @param page book page object
     * @return icon
     */
    public long loadIcon(@NonNull final BookPage page) {
        final BookContext book = getBook();
        final List items = book.getTable(ObjectRelationTableManager.class).selectJoinedObjects(ObjectType
            .BOOK_PAGE, page.getPlug().getId(), ObjectType.FILE, FileTable.INSTANCE, new FileTableManager.FileRowMapper(book
            .getMeta()), "page_icon");
        // With no related file the page's icon field is left as it was, ZERO_ID for a freshly
        // mapped page, and ZERO_ID is returned.
        if (items.isEmpty()) {
            return TimedKey.ZERO_ID;
        }
        // Only the first file joined under page_icon is used; its ID is both stored on the page
        // and returned.
        final long id = ((FileBookItem) items.get(0)).getPlug().getId();
        page.setIcon(id);
        return id;
    }

    private class BookPageMapper extends PageMapper {

        private BookPageMapper(@NonNull final BookContext book) {
            super(BookPageTable.INSTANCE, book);
        }

        @NonNull
        protected BookPage mapPage(@NonNull final com.melvario.yomemory.common.book.BookPage bookPage,
                                     @NonNull final Map<ColumnDef, Integer> indexMap,
                                     @NonNull final Cursor cursor) {
            // Column indexes come from indexMap; a time column absent from it makes intValue throw
            // a NullPointerException.
            final long beginTime = cursor.getLong(indexMap.get(BookPageTable.BEGIN_TIME).intValue());
            final long endTime = cursor.getLong(indexMap.get(BookPageTable.END_TIME).intValue());
            final BookPage page = new BookPage(bookPage, beginTime, endTime);
            BookPageDao.this.loadIcon(page);
            return page;
        }

        @NonNull
        @Override
        protected com.melvario.yomemory.common.book.BookPage create(@NonNull final com.melvario.yomemory.common.book
            .BookPage bookPage, @NonNull final Map indexMap, @NonNull final Cursor cursor) {
            // Hook the base mapper calls with the common page it built from the row; it wraps that
            // page into a v2 BookPage carrying times and icon.
            return mapPage(bookPage, indexMap, cursor);
        }

    }
}
