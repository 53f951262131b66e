/*
 * Singleton schema for book_page_obj: the common title, path and show order columns plus begin and
 * end time columns and an optional diary file column.
 */
package com.melvario.yomemory.v2.book.pagestore;

import com.melvario.yomemory.common.book.gps.PageTable;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;

public class BookPageTable extends PageTable {

    public static final ColumnDef BEGIN_TIME = new ColumnDef("begin_time", ColumnType.TIME);

    public static final ColumnDef END_TIME = new ColumnDef("end_time", ColumnType.TIME);

    public static final ColumnDef DIARY_FILE = new ColumnDef("diary_file", ColumnType.STRING, true, null, null);

    public static final BookPageTable INSTANCE = new BookPageTable();

    /**
     * Private constructor
     */
    private BookPageTable() {
        super("book_page_obj");
        addColumn(title);
        addColumn(path);
        addColumn(showOrder);
        addColumn(BEGIN_TIME);
        addColumn(END_TIME);
        addColumn(DIARY_FILE);
        // Titles are declared unique across the whole table, not per path.
        addUniqueKey(new ColumnDef[]{title});
    }

}
