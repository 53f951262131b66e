/*
 * Defines the schema of the book_info table as a single shared instance. Each column is a static
 * ColumnDef that BookInfoStore also uses to write and read rows. The constructor registers all
 * sixteen columns with the base object table, tags the table as ObjectType.BOOK, and declares
 * three unique keys that limit duplicate books and versions.
 */
package com.melvario.yomemory.common.database2;

import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.model.ObjectKey;

/**
 * Book definition table
 *
 */
public class BookInfoTable extends BaseObjectTable {

    /**
     * Author name
     */
    public static final ColumnDef authorName     = new ColumnDef("author_name", ColumnType.STRING);
    /**
     * Format serial number
     */
    public static final ColumnDef formatSn       = new ColumnDef("format_sn", ColumnType.INT);
    /**
     * Root ancestor object's gid
     */
    public static final ColumnDef rootGid        = new ColumnDef("root_gid", ColumnType.ID);
    /**
     * Whether enable authentication when open this book.
     */
    public static final ColumnDef authRequired   = new ColumnDef("auth_required", ColumnType.BOOLEAN);
    /**
     * History of all ancestor objects, separate by comma.
     */
    public static final ColumnDef bookHistory    = new ColumnDef("book_history", ColumnType.STRING);
    /**
     * Book status
     */
    public static final ColumnDef bookStatus     = new ColumnDef("book_status", ColumnType.INT);
    /**
     * Book title
     */
    public static final ColumnDef bookTitle      = new ColumnDef("book_title", ColumnType.STRING);
    /**
     * Book sub-title
     */
    public static final ColumnDef bookSubtitle   = new ColumnDef("book_subtitle",
            ColumnType.STRING, true, null, null);
    /**
     * Book overview
     */
    public static final ColumnDef bookOverview   = new ColumnDef("book_overview", ColumnType.STRING);
    /**
     * Edit version serial number
     */
    public static final ColumnDef editVerSn      = new ColumnDef("edit_ver_sn", ColumnType.INT);
    /**
     * Front cover object type
     */
    public static final ColumnDef frontCoverType = new ColumnDef("front_cover_type",
            ColumnType.STRING, true, null, null);
    /**
     * Front cover object ID
     */
    public static final ColumnDef frontCoverId   = new ColumnDef("front_cover_id",
            ColumnType.ID, false, String.valueOf(ObjectKey.ZERO_ID), null);
    /**
     * Edit version code
     */
    public static final ColumnDef editVerCode    = new ColumnDef("edit_ver_code", ColumnType.STRING);
    /**
     * Edit version name
     */
    public static final ColumnDef editVerName    = new ColumnDef("edit_ver_name", ColumnType.STRING);
    /**
     * Edit version created time
     */
    public static final ColumnDef editVerTime    = new ColumnDef("edit_ver_time", ColumnType.TIME);
    /**
     * Edit version description
     */
    public static final ColumnDef editVerDesc    = new ColumnDef("edit_ver_desc", ColumnType.STRING);

    /**
     * Static fields initialize in textual order, so this instance must stay below the column
     * constants. If it moved above them, the constructor would register null columns.
     */
    public static final BookInfoTable INSTANCE = new BookInfoTable();

    protected BookInfoTable() {
        super("book_info", ObjectType.BOOK);
        // Every column declared above is registered here, and BookInfoStore's insert and readBook
        // refer to these same constants.
        addColumn(authorName);
        addColumn(formatSn);
        addColumn(rootGid);
        addColumn(authRequired);
        addColumn(bookStatus);
        addColumn(bookHistory);
        addColumn(bookTitle);
        addColumn(bookSubtitle);
        addColumn(bookOverview);
        addColumn(frontCoverType);
        addColumn(frontCoverId);
        addColumn(editVerSn);
        addColumn(editVerCode);
        addColumn(editVerName);
        addColumn(editVerTime);
        addColumn(editVerDesc);

        // objGid comes from BaseObjectTable, and because it is unique, delete in BookInfoStore
        // matches at most one row.
        addUniqueKey(objGid);
        // Within one root book, a given history string may appear only once.
        addUniqueKey(rootGid, bookHistory);
        // Within one root book, each edit-version serial number may appear only once. For example,
        // two rows with root gid 10 and serial 3 would break this key.
        addUniqueKey(rootGid, editVerSn);
    }
}
