/*
 * Holds the column definitions shared by every book page table: a title, a path string and a show
 * order among siblings.
 */
package com.melvario.yomemory.common.book.gps;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;

/**
 * Book Page Table Definition
 */
public abstract class PageTable extends BaseObjectTable {

    public static final ColumnDef title = new ColumnDef("page_title", ColumnType.STRING),
            path = new ColumnDef("page_path", ColumnType.STRING),
            showOrder = new ColumnDef("show_order", ColumnType.INT);

    /**
     * Subclasses choose the table name, while the object type is fixed to BOOK_PAGE.
     */
    protected PageTable(@NonNull String name) {
        super(name, ObjectType.BOOK_PAGE);
    }
}
