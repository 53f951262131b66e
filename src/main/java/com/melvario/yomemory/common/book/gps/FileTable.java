/*
 * Defines the "file_obj" table for FILE objects, adding string columns for the source file path,
 * MIME type and file suffix on top of the base object columns. The source file column is a unique
 * key, so one path maps to at most one row.
 */
package com.melvario.yomemory.common.book.gps;

import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;

public class FileTable extends BaseObjectTable {

    public static final ColumnDef SOURCE_FILE = new ColumnDef("source_file", ColumnType.STRING);
    public static final ColumnDef MIME_TYPE = new ColumnDef("mime_type", ColumnType.STRING);
    public static final ColumnDef FILE_SUFFIX = new ColumnDef("file_suffix", ColumnType.STRING);

    /**
     * Shared definition, also passed to queries and row mappers in FileTableManager and
     * BookHelper.
     */
    public static final FileTable INSTANCE = new FileTable();

    FileTable() {
        super("file_obj", ObjectType.FILE);
        addColumn(SOURCE_FILE);
        addColumn(MIME_TYPE);
        addColumn(FILE_SUFFIX);
        addUniqueKey(SOURCE_FILE);
    }
}
