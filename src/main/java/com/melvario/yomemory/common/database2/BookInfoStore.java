/*
 * Maps Book objects to and from rows of the book_info table. insert flattens a Book into a column
 * map: its author name, its edit-version fields, its history and its optional front cover. It then
 * hands that map to ObjectWriter. BookInfoMapper, which getQuery returns, rebuilds a Book from a
 * cursor using the same BookInfoTable column constants. delete removes rows by object gid through
 * a table deleter. The write and read sides must stay in step, so a column added to insert needs a
 * matching read in readBook.
 */
package com.melvario.yomemory.common.database2;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.addon.AddonInfo;

import java.util.HashMap;
import java.util.Map;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader.ListReader;
import org.melvario.db.ObjectQueryTable;
import org.melvario.db.ObjectWriter;
import org.melvario.db.TableManager;
import org.melvario.a.query.Condition;
import org.melvario.model.ObjectKey;
import org.melvario.util.ObjectUtils;

/**
 * Book info store
 *
 */
public class BookInfoStore extends ObjectQueryTable<BookInfoTable, Book> {

    public BookInfoStore() {
        super(BookInfoTable.INSTANCE);
    }

    @NonNull
    @Override
    protected ListReader<Book> getQuery() {
        // Every query on this store reads rows through this mapper, so results come back as built
        // Book objects rather than raw cursors.
        return new BookInfoMapper();
    }

    /**
     * @param book book to insert
     * @return result of the object writer
     */
    public long insert(@NonNull Book book) {
        Map<ColumnDef, Object> cols = new HashMap<>();

        // Standard object
        cols.put(BookInfoTable.authorGid, book.getAuthor());
        cols.put(BookInfoTable.formatSn, book.getFormatVersion());
        // The first history entry is stored as the root gid, so the history array must hold at
        // least one element or this line throws. For example, history [10, 42] stores root gid 10
        // and the comma-joined history string.
        cols.put(BookInfoTable.rootGid, book.getBookHistory()[0]);
        cols.put(BookInfoTable.bookHistory,
                ObjectUtils.Joiner.join(",", book.getBookHistory()));

        // AuthorInfo
        cols.put(BookInfoTable.authorName, book.getAuthorInfo().getName());

        // Book
        cols.put(BookInfoTable.bookStatus, 0);
        cols.put(BookInfoTable.bookTitle, book.getTitle());
        cols.put(BookInfoTable.bookSubtitle, book.getSubTitle());
        cols.put(BookInfoTable.bookOverview, book.getDescription());
        // The flag is written as the text "1" or "0", and readBook reads the column back with
        // getInt and converts it to a boolean.
        cols.put(BookInfoTable.authRequired, book.isRequireAuthorization() ? "1" : "0");
        cols.put(BookInfoTable.editVerSn, book.getEditVersion().getSerialNumber());
        cols.put(BookInfoTable.editVerCode, book.getEditVersion().getCode());
        cols.put(BookInfoTable.editVerName, book.getEditVersion().getName());
        cols.put(BookInfoTable.editVerTime, book.getEditVersion().getTime());
        cols.put(BookInfoTable.editVerDesc, book.getEditVersion().getDescription());
        // Both cover columns are skipped when the book has no front cover, so they take whatever
        // defaults BookInfoTable defines for them.
        if (book.getFrontCover() != null) {
            cols.put(BookInfoTable.frontCoverType, book.getFrontCover().getType());
            cols.put(BookInfoTable.frontCoverId, book.getFrontCover().getId());
        }

        return new ObjectWriter<>().insert(this, book, cols);
    }

    /**
     * Delete data from table by object gid
     *
     * @param objGid object gid
     * @return row count that changed
     */
    public int delete(@NonNull long objGid) {
        // Removes rows whose object gid equals objGid and returns how many changed. Because objGid
        // is a unique key of BookInfoTable, this is at most one row.
        return new TableManager.Deleter().delete(getDatabase(), getTable(),
                new Condition(BaseObjectTable.objGid, objGid));
    }

    /**
     * Reads {@link Book} rows from the book info table.
     */
    public class BookInfoMapper extends ListReader<Book> {

        protected BookInfoMapper() {
            super(BookInfoTable.INSTANCE);
        }

        @Override
        protected Book readItem(@NonNull Map<ColumnDef, Integer> positions,
                @NonNull Cursor cursor) {
            return readBook(positions, cursor);
        }

        /**
         * Each column is fetched by the index the reader supplies for its ColumnDef. A column
         * missing from the positions map would give null, and unboxing it into an int index
         * throws.
         */
        protected Book readBook(@NonNull Map<ColumnDef, Integer> positions,
                @NonNull Cursor cursor) {
            int formatSn = cursor.getInt(positions.get(BookInfoTable.formatSn));
            long authorGid = cursor.getLong(positions.get(BookInfoTable.authorGid));

            String authorName = cursor.getString(positions.get(BookInfoTable.authorName));
            String bookTitle = cursor.getString(positions.get(BookInfoTable.bookTitle));
            String bookSubTitle = cursor.getString(positions.get(BookInfoTable.bookSubtitle));
            AddonInfo editVersion = new AddonInfo(
                    cursor.getInt(positions.get(BookInfoTable.editVerSn)),
                    cursor.getString(positions.get(BookInfoTable.editVerCode)),
                    cursor.getString(positions.get(BookInfoTable.editVerName)),
                    cursor.getLong(positions.get(BookInfoTable.editVerTime)),
                    cursor.getString(positions.get(BookInfoTable.editVerDesc)));

            // The Book is built from format, title, subtitle and an Author made from the stored
            // gid and name, and its other fields are set afterwards.
            final Book book = new Book(formatSn, bookTitle, bookSubTitle, new Author(
                    authorGid, authorName));
            book.setStatus(0);
            book.setGid(cursor.getLong(positions.get(BookInfoTable.objGid)));
            book.setDescription(cursor.getString(positions.get(BookInfoTable.bookOverview)));
            book.setRequireAuthorization(ObjectUtils.toBoolean(cursor.getInt(positions
                    .get(BookInfoTable.authRequired)), false));
            // Parses the comma-joined string written by insert back into the array of longs.
            book.setBookHistory(ObjectUtils.Joiner.parseLongs(cursor.getString(positions
                    .get(BookInfoTable.bookHistory))));
            book.setEditVersion(editVersion);
            String fcType = cursor.getString(positions.get(BookInfoTable.frontCoverType));
            long fcId = cursor.getLong(positions.get(BookInfoTable.frontCoverId));
            // A cover is attached only when a cover type was stored, so rows written without a
            // cover leave the book's cover unset whatever the id column holds.
            if (!ObjectUtils.isEmpty(fcType))
                book.setFrontCover(new ObjectKey.DefaultObjectKey(fcType, fcId));
            return book;
        }

    }

}
