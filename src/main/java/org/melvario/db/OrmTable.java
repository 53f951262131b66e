/*
 * Single-instance table that links object A to object B by type and id, with a string payload and
 * a creation time. The unique key spans all four of a type, a id, b type and b id. Through ON
 * CONFLICT REPLACE, inserting the same pair again replaces the earlier row and its rel_data. A
 * pair with A and B swapped counts as a different row.
 */
package org.melvario.db;

public final class OrmTable extends TableDefinition {

    public static final ColumnDef authorGid        = new ColumnDef("author_gid", ColumnType.ID);
    public static final ColumnDef objATypeColumn   = new ColumnDef("obj_a_type", ColumnType.STRING);
    public static final ColumnDef objBTypeColumn   = new ColumnDef("obj_b_type", ColumnType.STRING);
    public static final ColumnDef objAId           = new ColumnDef("obj_a_id", ColumnType.ID);
    public static final ColumnDef objBId           = new ColumnDef("obj_b_id", ColumnType.ID);
    public static final ColumnDef relData          = new ColumnDef("rel_data", ColumnType.STRING);
    public static final ColumnDef createTime       = new ColumnDef("create_time", ColumnType.TIME);

    public static final OrmTable INSTANCE = new OrmTable();

    private OrmTable() {
        super("orm_table");
        addColumn(authorGid);
        addColumn(objATypeColumn);
        addColumn(objBTypeColumn);
        addColumn(objAId);
        addColumn(objBId);
        addColumn(relData);
        addColumn(createTime);
        addUniqueKey(objATypeColumn, objAId, objBTypeColumn, objBId);
    }
}
