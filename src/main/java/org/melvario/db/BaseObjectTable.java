/*
 * Base table layout for editable object tables. It adds author_gid, obj_gid, create_time and
 * modify_time after the _id column. It also keeps a TypeDescriptor whose code EditObjectHelper
 * uses to identify this table in the relation table.
 */
package org.melvario.db;

import android.support.annotation.NonNull;

import org.melvario.model.TypeDescriptor;

public class BaseObjectTable extends TableDefinition {

    public static final ColumnDef authorGid  = new ColumnDef("author_gid", ColumnType.ID);
    public static final ColumnDef objGid     = new ColumnDef("obj_gid", ColumnType.ID);
    public static final ColumnDef createTime = new ColumnDef("create_time", ColumnType.TIME);
    public static final ColumnDef modifyTime = new ColumnDef("modify_time", ColumnType.TIME);

    /**
     * Set once in the constructor and returned unchanged by getDb.
     */
    final TypeDescriptor db;

    protected BaseObjectTable(@NonNull String tableName, @NonNull TypeDescriptor db) {
        super(tableName);
        this.db = db;
        addColumn(authorGid);
        addColumn(objGid);
        addColumn(createTime);
        addColumn(modifyTime);
    }

    @NonNull
    public TypeDescriptor getDb() {
        return db;
    }
}
