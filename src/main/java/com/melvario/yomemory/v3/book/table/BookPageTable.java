/*
 * Defines the "book_page_v3" table and exposes its one shared instance, built by the private
 * constructor.
 */
package com.melvario.yomemory.v3.book.table;

import com.melvario.yomemory.common.book.gps.PageTable;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;

public class BookPageTable extends PageTable {

    public static final ColumnDef contentTypeColumn = new ColumnDef("content_type",
            ColumnType.STRING);

    public static final ColumnDef contentIdColumn = new ColumnDef("content_id", ColumnType.ID);

    public static final BookPageTable INSTANCE = new BookPageTable();

    private BookPageTable() {
        super("book_page_v3");

        // Columns are added in this order: the inherited title, path and showOrder, then the two
        // content columns.
        addColumn(BookPageTable.title);
        addColumn(BookPageTable.path);
        addColumn(BookPageTable.showOrder);
        addColumn(contentTypeColumn);
        addColumn(contentIdColumn);

        // Two unique keys: titles may not repeat, and each content type and id pair can back at
        // most one page row.
        addUniqueKey(new ColumnDef[]{BookPageTable.title});
        addUniqueKey(new ColumnDef[]{contentTypeColumn, contentIdColumn});
    }

}
