/*
 * Single-instance table definition with author, object type, object ids and publish time. Two
 * unique keys apply: (obj_type, obj_gid) and (obj_type, obj_id, publish_time). Through
 * TableDefinition's ON CONFLICT REPLACE, a row that matches either key replaces the existing one.
 */
package org.melvario.db;

public class OmhTable extends TableDefinition {

    public static final ColumnDef authorGid   = new ColumnDef("author_gid", ColumnType.ID);
    public static final ColumnDef objType     = new ColumnDef("obj_type", ColumnType.STRING);
    public static final ColumnDef objGid      = new ColumnDef("obj_gid", ColumnType.ID);
    public static final ColumnDef objId       = new ColumnDef("obj_id", ColumnType.ID);
    public static final ColumnDef publishTime = new ColumnDef("publish_time", ColumnType.TIME);

    /**
     * Created once in the static initializer and shared by OmhTableHelper.
     */
    public static final OmhTable INSTANCE = new OmhTable();

    private OmhTable() {
        super("omh_table");
        addColumn(authorGid);
        addColumn(objType);
        addColumn(objId);
        addColumn(objGid);
        addColumn(publishTime);
        addUniqueKey(objType, objGid);
        addUniqueKey(objType, objId, publishTime);
    }
}
