/*
 * Singleton ymd_obj table for FILE objects, adding one source_file column with its own unique key,
 * so a source path belongs to at most one row.
 */
package com.melvario.yomemory.common.book.gps;

import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;

public class YmdObjTable extends BaseObjectTable {

    public static final ColumnDef SOURCE_FILE = new ColumnDef("source_file", ColumnType.STRING);

    public static final YmdObjTable I = new YmdObjTable();

    private YmdObjTable() {
        super("ymd_obj", ObjectType.FILE);
        addColumn(SOURCE_FILE);
        addUniqueKey(new ColumnDef[]{SOURCE_FILE});
    }

}
