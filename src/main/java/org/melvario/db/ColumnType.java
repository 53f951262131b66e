/*
 * Maps each column kind to the SQLite type name that ColumnDef.toSql emits and to the value it
 * uses as DEFAULT for NOT NULL columns that lack one.
 */
package org.melvario.db;

import org.melvario.model.ObjectKey;

public enum ColumnType {

    ID("INTEGER", ObjectKey.ZERO_ID),
    STRING("VARCHAR", ""),
    BOOLEAN("INTEGER", 0),
    INT("INTEGER", 0),
    REAL("REAL", 0),
    TEXT("TEXT", ""),
    TIME("INTEGER", 0);

    final String sqliteName;
    final Object nonNullValue;

    ColumnType(final String sqliteName, final Object nonNullValue) {
        this.sqliteName = sqliteName;
        this.nonNullValue = nonNullValue;
    }

    public String getSqliteName() {
        return sqliteName;
    }
}
