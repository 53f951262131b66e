/*
 * Describes one SQLite table: its name, ordered columns, primary key and unique keys.
 * createTableSql turns this into a CREATE TABLE IF NOT EXISTS statement. Subclasses register their
 * columns and keys in their constructors through addColumn and addUniqueKey, after this
 * constructor has already added _id as an autoincrement primary key. withoutColumns derives a
 * reduced copy, and findColumn and hasColumn look up columns by name.
 */
package org.melvario.db;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.melvario.model.Pair;
import org.melvario.util.ObjectUtils;

public class TableDefinition {

    public static final ColumnDef ID_COLUMN = new ColumnDef("_id", ColumnType.ID);

    public final String tableName;

    private final List<ColumnDef>  columns    = new ArrayList<>();
    private final List<ColumnDef[]> uniqueKeys = new ArrayList<>();
    private ColumnDef primaryKey = ID_COLUMN;
    private boolean   autoIncrement;

    protected TableDefinition(String tableName) {
        this.tableName = tableName;
        autoIncrement = true;
        // _id is always the first entry in columns, ahead of any subclass columns.
        addColumn(ID_COLUMN);
        setPrimaryKey(ID_COLUMN, true);
    }

    protected void setPrimaryKey(@NonNull ColumnDef primaryKey, boolean autoIncrement) {
        this.primaryKey = primaryKey;
        this.autoIncrement = autoIncrement;
    }

    public ColumnDef getPrimaryKey() {
        return primaryKey;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    protected TableDefinition addColumn(ColumnDef columnDef) {
        // A null column is ignored rather than stored, so the later loops never see null entries.
        if (columnDef == null) {
            return this;
        }
        columns.add(columnDef);
        return this;
    }

    protected TableDefinition addUniqueKey(ColumnDef... columns) {
        // Empty or null key lists are never stored, so createTableSql can always read colls[0].
        if (columns == null || columns.length <= 0) {
            return this;
        }
        uniqueKeys.add(columns);
        return this;
    }

    public List<ColumnDef[]> getUniqueKeys() {
        return Collections.unmodifiableList(uniqueKeys);
    }

    public String createTableSql(DatabaseManager db) {
        // 获得table名称
        final Pair<DatabaseManager, String> tableRef = null == db ? null : new Pair<>(db, tableName);
        final String tableNameRef = SqlUtils.resolveTableName(db, this);
        // 拼装sql
        final StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(tableNameRef);
        sql.append('(');
        // 添加主键
        sql.append(SqlUtils.resolveColumnName(tableRef, primaryKey));
        // The primary key is written first, with its type and PRIMARY KEY, whether or not it is
        // also in columns.
        sql.append(' ').append(primaryKey.type.sqliteName);
        sql.append(" PRIMARY KEY");
        // 主键是否自增
        if (autoIncrement) {
            sql.append(" AUTOINCREMENT");
        }
        // 添加其他列
        for (ColumnDef columnDef : columns) {
            // The primary key is skipped by reference, so only the same ColumnDef instance is left
            // out of the column list.
            if (primaryKey == columnDef) {
                continue;
            }
            sql.append(", ").append(columnDef.toSql(db, tableName));
        }
        // 唯一性
        for (ColumnDef[] colls : uniqueKeys) {
            // Each key becomes its own clause. For example, OrmTable's key yields
            // UNIQUE(obj_a_type, obj_a_id, obj_b_type, obj_b_id) ON CONFLICT REPLACE, so an insert
            // that matches the key replaces the old row.
            sql.append(", UNIQUE(").append(SqlUtils.resolveName(tableRef, colls[0].name));
            for (int i = 1; i < colls.length; i++) {
                sql.append(", ").append(SqlUtils.resolveName(tableRef, colls[i].name));
            }
            sql.append(") ON CONFLICT REPLACE");
        }
        sql.append(")");
        return sql.toString();
    }

    public List<ColumnDef> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    public ColumnDef findColumn(@NonNull String name) {
        for (ColumnDef column : columns) {
            // Names are matched case-insensitively, and the first match in column order wins; null
            // means no match.
            if (column.name.equalsIgnoreCase(name)) {
                return column;
            }
        }
        return null;
    }

    public TableDefinition withoutColumns(@NonNull Set<String> excludeCols) {
        // The copy keeps the table name and _id as an autoincrement primary key; any other primary
        // key set on this table is not carried over.
        TableDefinition def = new TableDefinition(tableName);
        def.addColumn(ID_COLUMN);//默认加入id
        def.setPrimaryKey(ID_COLUMN, true);//设置主key
        for (ColumnDef column : columns) {
            if (excludeCols.contains(column.name)) {
                continue;
            }
            // Columns are added directly to the list, keeping their original order.
            def.columns.add(column);
        }
        for (ColumnDef[] colls : uniqueKeys) {
            // A unique key is dropped entirely if any of its columns is excluded, because a
            // partial key would change its meaning.
            boolean flag = false;
            for (ColumnDef coll : colls) {
                if (excludeCols.contains(coll.name)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                def.uniqueKeys.add(colls);
            }
        }
        return def;
    }

    public boolean hasColumn(String colName) {
        for (ColumnDef column : columns) {
            if (ObjectUtils.equalsLoosely(column.name, colName)) {
                return true;
            }
        }
        return false;
    }
}
