/*
 * Stores document books as rows of ymd_obj, keyed by source file. YmdMapper rebuilds a
 * DocumentBook from a row, stamped with the book's sequence, and findBySourceFile reads through
 * it. save performs the insert, an optional relation to a date object and a source-file backfill
 * in one transaction, marking success only after the last step succeeds. insert is save without a
 * date, and updateSourceFile changes the column without starting a transaction of its own.
 */
package com.melvario.yomemory.common.book.gps;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.storage.BookFileUtil;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.db.TableDefinition;
import org.melvario.a.query.SelectBase.TableSelect;
import org.melvario.model.MapEntry;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.TimedKey;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class YmdTableManager extends AbstractTableManager<YmdObjTable, DocumentBook> {

    /**
     * Row reader for ymd_obj; columns are fetched through the ColumnDef-to-position map it
     * receives.
     */
    public static class YmdMapper extends CursorReader.ListReader {

        @NonNull
        private final Book book;

        public YmdMapper(@NonNull Book book) {
            super(YmdObjTable.I);
            this.book = book;
        }

        @Override
        @NonNull
        @SuppressWarnings("unchecked")
        public Object readItem(@NonNull  @SuppressWarnings("rawtypes") Map table, @NonNull Cursor cursor) {
            return toYmdObj(table, cursor);
        }

        @SuppressWarnings({"MagicNumber"})
        @NonNull
        public DocumentBook toYmdObj(@NonNull Map<ColumnDef, Integer> table, @NonNull Cursor cursor) {
            long gid = cursor.getLong(table.get(BaseObjectTable.objGid));
            long id = cursor.getLong(table.get(TableDefinition.ID_COLUMN));
            String source = cursor.getString(table.get(YmdObjTable.SOURCE_FILE));
            return new DocumentBook(book.getSequence(), gid, id, source);
        }
    }

    @NonNull
    @Override
    protected CursorReader.ListReader getQuery() {
        return newMapper();
    }

    public YmdTableManager() {
        super(YmdObjTable.I);
    }

    @NonNull
    protected YmdMapper newMapper() {
        // A new mapper per call, built from the book bound at that moment.
        return new YmdMapper(getBook().getMeta());
    }

    @Nullable
    public DocumentBook findBySourceFile(@NonNull String string) {
        List<DocumentBook> result;
        try {
            result = listByFilter(new TableSelect(YmdObjTable.I)
                    .whereEquals(YmdObjTable.SOURCE_FILE, string)
            );
        } catch (Exception e) {
            LogUtil.warn("YmdTableManager", "query object failed", e);
            return null;
        }
        if (result.size() <= 0) {
            return null;
        }
        return result.get(0);
    }

    /**
     * insert document, relate it to the date and fill in its source file if empty
     *
     * @param date     holder of date point, can be null
     * @param document document book to commit
     * @return -1 if failed, or the inserted document id
     */
    public long save(@Nullable MutableObjectHolder date, @NonNull DocumentBook document) {
        long id;
        final BookContext bookContext = getBook();
        bookContext.startTransaction();
        try {
            Map<ColumnDef, Object> content = new HashMap<>();
            content.put(YmdObjTable.SOURCE_FILE, document.getSourceFile());
            id = insertObject(document, content);
            // Returning from inside the try still runs the finally, which ends the transaction
            // without a success mark.
            if (-1 == id) return -1;

            // The relation is added only for a date holder whose object id differs from
            // TimedKey.ZERO_ID. A null date or the zero id skips it, and a failed relation aborts
            // with -1.
            if (null != date && date.getObject().getId() != TimedKey.ZERO_ID.longValue()
                    && !bookContext.getTable(ObjectRelationTableManager.class).addRelationByRef(date, document, null)) {
                return -1;
            }
            // An empty source file is filled after the insert, with a path built from the book
            // meta and the just-inserted document.
            if (ObjectUtils.isEmpty((CharSequence) document.getSourceFile())) {
                // update source for new document
                final String source = BookFileUtil.getPageFilePath(
                        (Book) getBook().getMeta(), document);
                // The in-memory source is set before the column update, so on failure the method
                // returns -1 while the document already carries the new path.
                document.setSourceFile(source);
                if (updateFields(document, MapEntry.of(YmdObjTable.SOURCE_FILE, source))) {
                    bookContext.markTransactionSuccessful();
                } else {
                    return -1;
                }
            } else {
                // With a source already set, no update is needed and success is marked right away.
                bookContext.markTransactionSuccessful();
            }
        } finally {
            bookContext.endTransaction();
        }
        return id;
    }

    /**
     * insert new document into database
     *
     * @param document document book to commit
     * @return {@code -1} if failed, or {@code id} if created successful
     */
    public long insert(@NonNull DocumentBook document) {
        return save(null, document);
    }

    /**
     * Unlike save, the in-memory source changes only after the column update succeeds.
     */
    public boolean updateSourceFile(@NonNull DocumentBook document, @NonNull String source) {
        boolean updated = updateFields(document,
                MapEntry.of(YmdObjTable.SOURCE_FILE, source));
        if(updated) {
            document.setSourceFile(source);
        }
        return updated;
    }
}
