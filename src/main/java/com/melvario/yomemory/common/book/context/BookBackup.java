/*
 * Makes a zip backup of a book's directory, restores it when a change has to be undone, and
 * rebuilds the book's OmhTable rows from its object tables. The backup path is fixed when the
 * object is built, so a format upgrade that changes the book's version still finds the archive
 * made before it. Callers are expected to call backupBook before changing the book, then either
 * deleteBackup on success or rollbackBook on failure. Subclasses supply status reporting and a
 * name for log messages.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.cache.FileUtils;
import org.melvario.cache.ZipUtils;
import org.melvario.db.BaseObjectTable;
import org.melvario.db.EditObjectHelper;
import org.melvario.db.OmhTable;
import org.melvario.db.SqlUtils;
import org.melvario.dynamic.AddonObjectTable;
import org.melvario.dynamic.AddonTableManager;
import org.melvario.dynamic.ClassTableManager;
import org.melvario.dynamic.DynamicQueryBase;
import org.melvario.a.query.InsertQuery;
import org.melvario.a.query.Operator;
import org.melvario.a.query.SelectBase.TableSelect;
import org.melvario.model.Pair;
import org.melvario.model.TypedItem;
import org.melvario.model.YoClass;
import org.melvario.addon.BaseAddon;
import org.melvario.mvc.Named;
import org.melvario.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for work that changes a book on disk; the wrapped EncryptedBook is shared with subclasses
 * and read for its current format version and sequence each time a path is built.
 */
public abstract class BookBackup implements Named {

    /**
     * The book being changed; its format version may differ from backupVersion once a subclass has
     * upgraded it.
     */
    protected final EncryptedBook book;

    /**
     * The format version the book had when this backup was made; an upgrade bumps the book's own
     * version before it may have to roll back.
     */
    private final int backupVersion;

    /**
     * Reads the format version now, so it must be built before any upgrade changes the book's
     * version.
     */
    protected BookBackup(@NonNull EncryptedBook book) {
        this.book = book;
        this.backupVersion = book.getFormatVersion();
    }

    /**
     * Puts the archive beside the book directory of the backup version. For example, with
     * backupVersion 3 the file is the version-3 book path followed by ".v3.zip".
     */
    protected File getBackupFile() {
        String path = BookFileUtil.getBookPath(backupVersion, book.getSequence());
        return new File(path + ".v" + backupVersion + ".zip");
    }

    /**
     * Zips whatever directory belongs to the book's current format version; called before an
     * upgrade, that is the same version the backup file is named after.
     */
    protected void backupBook() throws IOException {
        String path = BookFileUtil.getBookPath(book.getFormatVersion(), book.getSequence());
        ZipUtils.zipDir(getBackupFile(), new File(path), null, null);
    }

    /**
     * Drops the archive once the change has been kept and no rollback is needed.
     */
    protected void deleteBackup() {
        final File bak = getBackupFile();
        FileUtils.deleteSafely(bak);
    }

    /**
     * Replaces the book directory of the current format version with the contents of the backup
     * archive.
     */
    protected void rollbackBook() {
        String path = BookFileUtil.getBookPath(book.getFormatVersion(), book.getSequence());
        File bak = getBackupFile();
        // contexts opened during the change stand for the files that the backup replaces
        BookFactory.releaseBook(book.getSequence());
        // The old directory is removed entirely and recreated empty, so no file written by the
        // failed change survives next to the restored ones.
        FileUtils.deleteSafely(new File(path));
        FileUtils.makeDirectories(path);
        try {
            // The archive is deleted only after a successful unzip. On an IOException the error is
            // logged and the backup file stays on disk.
            ZipUtils.unzip(bak, path,null);
            FileUtils.deleteSafely(bak);
        } catch (IOException e) {
            LogUtil.error(getName(), "rollback backup failed", e);
        }
    }

    /**
     * Writes the objects of the temporary context first and the book configuration second, both
     * through the saver that the book type provides for the same url.
     */
    protected void updateDbRecord(BookType bookType, BookContext temporaryBook, String url) throws IOException {
        BookSaver bookSaver = bookType.getTaskFactory();
        bookSaver.saveObjects(temporaryBook, url);
        bookSaver.saveBookConfig(book, url, temporaryBook);
    }

    /**
     * Runs, for every entry table, dynamic class table and addon table, an insert into OmhTable
     * that copies author, object id and gid, with the type code as a literal and modifyTime as
     * publishTime. Only rows with objGid above DEFAULT_ID are selected. Everything runs in one
     * transaction.
     */
    protected void refreshRecords(@NonNull BookAccessor book) {
        // The parameter shadows the book field; the rows are written through this accessor's
        // configuration context, not through the book being backed up.
        BookContext bookConfig = book.getBookConfig();
        // All inserts of the three loops share one transaction. If any insert throws,
        // markTransactionSuccessful is skipped and the finally block still ends the transaction.
        bookConfig.startTransaction();
        try {
            // Each pair holds an entry's object type, whose code becomes the literal objType
            // column, and the helper whose table holds that entry's rows.
            List<Pair<ObjectType, EditObjectHelper>> helpers = bookConfig.listBookEntries();
            for (int size = helpers.size(), i=0; i< size; ++i) {
                @SuppressWarnings("unchecked")
                BaseObjectTable table = (BaseObjectTable) helpers.get(i).getSecond().getTable();
                // A book has only the entry tables it has used; a missing one has no rows to copy.
                if (!bookConfig.tableExists(SqlUtils.resolveTableName(bookConfig, table))) {
                    continue;
                }
                bookConfig.execSql(new InsertQuery().setTable(OmhTable.INSTANCE)
                        .addColumn(OmhTable.authorGid)
                        .addColumn(OmhTable.objType)
                        .addColumn(OmhTable.objGid)
                        .addColumn(OmhTable.objId)
                        .addColumn(OmhTable.publishTime)
                        .setValues(new TableSelect(table)
                                        .addColumns(BaseObjectTable.authorGid)
                                        .appendColumn(helpers.get(i).getFirst().getCode())
                                        .addColumns(BaseObjectTable.objGid)
                                        .addColumns(BaseObjectTable.ID_COLUMN)
                                        .addColumns(BaseObjectTable.modifyTime)
                                        .whereCompare(BaseObjectTable.objGid, Operator.LARGER, TypedItem.DEFAULT_ID)
                        ).sql()
                );
            }
            // Second pass: user-defined classes, each stored in its own table and tagged with the
            // class code.
            final ClassTableManager classTableManager = bookConfig.getTable(ClassTableManager.class);
            final List<YoClass> dynamicClasses = classTableManager.getDynamicClasses();
            for (int size = dynamicClasses.size(), i=0; i< size; ++i) {
                final String code = dynamicClasses.get(i).getCode();
                final DynamicQueryBase table = classTableManager.getTable(code);
                // A class listed by the manager but without a table is skipped rather than
                // queried.
                if (table == null) {
                    continue;
                }
                @SuppressWarnings("unchecked") final BaseObjectTable baseObjectTable = (BaseObjectTable) table.getTable();
                bookConfig.execSql(new InsertQuery().setTable(OmhTable.INSTANCE)
                        .addColumn(OmhTable.authorGid)
                        .addColumn(OmhTable.objType)
                        .addColumn(OmhTable.objGid)
                        .addColumn(OmhTable.objId)
                        .addColumn(OmhTable.publishTime)
                        .setValues(new TableSelect(baseObjectTable)
                                        .addColumns(BaseObjectTable.authorGid)
                                        .appendColumn(code)
                                        .addColumns(BaseObjectTable.objGid)
                                        .addColumns(BaseObjectTable.ID_COLUMN)
                                        .addColumns(BaseObjectTable.modifyTime)
                                        .whereCompare(BaseObjectTable.objGid, Operator.LARGER, TypedItem.DEFAULT_ID)
                        ).sql()
                );
            }
            // Third pass: addon tables, tagged with the addon code.
            final AddonTableManager addonTableManager = bookConfig.getTable(AddonTableManager.class);
            // The addon list is copied, so the loop walks a fixed snapshot with a size taken once.
            final List<BaseAddon> addonList = new ArrayList<>(bookConfig.getClassManager().getAddonList());
            for (int size = addonList.size(), i=0; i< size; ++i) {
                final String code = addonList.get(i).getCode();
                final AddonObjectTable addonObjectTable = addonTableManager.getAddonTable(addonList.get(i));
                // An addon that has no object table contributes no rows.
                if (addonObjectTable == null) {
                    continue;
                }
                bookConfig.execSql(new InsertQuery().setTable(OmhTable.INSTANCE)
                        .addColumn(OmhTable.authorGid)
                        .addColumn(OmhTable.objType)
                        .addColumn(OmhTable.objGid)
                        .addColumn(OmhTable.objId)
                        .addColumn(OmhTable.publishTime)
                        .setValues(new TableSelect(addonObjectTable)
                                        .addColumns(BaseObjectTable.authorGid)
                                        .appendColumn(code)
                                        .addColumns(BaseObjectTable.objGid)
                                        .addColumns(BaseObjectTable.ID_COLUMN)
                                        .addColumns(BaseObjectTable.modifyTime)
                                        .whereCompare(BaseObjectTable.objGid, Operator.LARGER, TypedItem.DEFAULT_ID)
                        ).sql()
                );
            }
            // Reached only when every insert of all three loops returned normally.
            bookConfig.markTransactionSuccessful();
        } finally {
            bookConfig.endTransaction();
        }
    }

    /**
     * Lets subclasses report progress text; a null message is allowed.
     */
    protected abstract void onStatusChanged(@Nullable final String message);
}
