/*
 * Manages the file table of a book: it finds a file row by its source path, inserts file items,
 * and removes the image files related to an object, both rows and files on disk. FileRowMapper
 * turns cursor rows into FileBookItem objects tagged with the book's sequence, and every query
 * here builds a new mapper from the current book's meta.
 */
package com.melvario.yomemory.common.book.gps;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.cache.FileUtils;
import org.melvario.db.ColumnDef;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.db.CursorReader;
import org.melvario.db.TableManager;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectKey;
import org.melvario.model.TimedKey;
import org.melvario.a.query.Operator;
import org.melvario.a.query.WhereClause;
import org.melvario.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileTableManager extends AbstractTableManager<FileTable, FileBookItem> {

    @NonNull
    @Override
    protected CursorReader.ListReader getQuery() {
        // A new mapper per call, so it always reflects the book currently returned by getBook.
        return newRowMapper();
    }

    public FileTableManager() {
        super(FileTable.INSTANCE);
    }

    @NonNull
    protected FileRowMapper newRowMapper() {
        final BookContext book = getBook();
        return new FileRowMapper(book.getMeta());
    }

    @Nullable
    public FileBookItem findBySourceFile(@NonNull String sourceFile) {

        final List<FileBookItem> items;
        try {
            final TableManager.Querier querier = new TableManager.Querier();
            // Filters on the unique source_file column, so at most one row can match.
            items = querier.select(this, 0, 1, newRowMapper(), new WhereClause(FileTable.INSTANCE)
                    .addEquals(FileTable.SOURCE_FILE, sourceFile));
        } catch (final Exception e) {
            LogUtil.warn("FileTableManager", "query object failed", e);
            return null;
        }
        return items.size() > 0 ? items.get(0) : null;
    }

    public long insert(@NonNull FileBookItem file) {
        final Map<ColumnDef, Object> values = new HashMap<>();
        values.put(FileTable.objGid, file.getObject().getSequence());
        // An object id equal to TimedKey.ZERO_ID leaves ID_COLUMN out of the inserted values.
        if (TimedKey.ZERO_ID != file.getObject().getId()) {
            values.put(FileTable.ID_COLUMN, file.getObject().getId());
        }
        values.put(FileTable.SOURCE_FILE, file.getSourceFile());
        values.put(FileTable.MIME_TYPE, file.getFileType().getMimeType());
        values.put(FileTable.FILE_SUFFIX, file.getFileType().getSuffix());
        // Insertion and its returned value come from the inherited insertObject.
        return insertObject(file, values);
    }

    /**
     * Deletes the image files of an object: the file rows its RENDERER_IMAGE relations point at,
     * and those files on disk. False when a row cannot be deleted.
     */
    public boolean delete(@NonNull MutableObject owner) {
        final List<ObjectKey> related = getBook().getTable(ObjectRelationTableManager.class)
                .findRelatedObjectsFiltered(owner.getEntity(), owner.getId(), "RENDERER_IMAGE%", Operator.LIKE);
        for (final ObjectKey key : related) {
            // Relations pointing at non-FILE objects are skipped.
            if (!ObjectType.FILE.getCode().equals(key.getType())) {
                continue;
            }
            // Loaded before the row is deleted so its source path is still known for the disk
            // cleanup.
            final FileBookItem file = findById(key.getId());
            if (!deleteObjectById(key.getId())) {
                // Stops at the first row that cannot be deleted; rows and files removed before it
                // stay removed.
                return false;
            }
            // When no row was found for the id, only the deletion by id is attempted and no disk
            // file is touched.
            if (null != file) {
                FileUtils.deleteSafely(new File(file.getSourceFile()));
            }
        }
        return true;
    }

    /**
     * Maps one cursor row to a FileBookItem; ic gives the cursor column index of each column
     * definition.
     */
    public static class FileRowMapper extends CursorReader.ListReader {

        private final EncryptedBook book;

        @NonNull
        @Override
        public Object readItem(@NonNull Map ic, @NonNull Cursor cursor) {
            return mapRow(ic, cursor);
        }

        public FileRowMapper(@NonNull EncryptedBook book) {
            super(FileTable.INSTANCE);
            this.book = book;
        }

        @NonNull
        public FileBookItem mapRow(@NonNull Map<ColumnDef, Integer> ic, @NonNull Cursor cursor) {
            // Each ColumnDef must be present in ic, otherwise unboxing the missing index throws.
            final long authorGid = cursor.getLong(ic.get(FileTable.authorGid));
            final long objectGid = cursor.getLong(ic.get(FileTable.objGid));
            final long id = cursor.getLong(ic.get(FileTable.ID_COLUMN));
            final String mime_type = cursor.getString(ic.get(FileTable.MIME_TYPE));
            // The book's sequence becomes the item's book gid, so items carry the book they were
            // read from.
            final FileBookItem file = new FileBookItem(authorGid, book.getSequence(), objectGid, id);
            // File type is resolved from the MIME type only; the stored file_suffix column is not
            // read here.
            file.setFileType(BookFileType.findByMimeType(mime_type), cursor.getString(ic.get(FileTable.SOURCE_FILE)));
            return file;
        }
    }
}
