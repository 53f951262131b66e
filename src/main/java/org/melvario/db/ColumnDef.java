/*
 * Describes one table column and renders its SQL definition for CREATE TABLE text; instances
 * compare and hash by name alone, so they serve as column keys in maps.
 */
package org.melvario.db;

import static org.melvario.util.ObjectUtils.isEmpty;

import android.support.annotation.Nullable;

import org.melvario.model.Pair;

public class ColumnDef {

    public final String name;
    public final ColumnType type;
    public final boolean nullable;
    public final String defaultValue;
    public final String extra;

    public ColumnDef(final String name, final ColumnType type) {
        // Defaults nullable to false, so toSql always emits NOT NULL for columns built this way.
        this(name, type, false, "", null);
    }

    public ColumnDef(final String name, final ColumnType type, final boolean nullable, final String defaultValue,
            final String extra) {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return new com.google.gson.Gson().toJson(this);
    }

    public String toSql(@Nullable final DatabaseManager database, final String tableName) {
        final String colName = SqlUtils.resolveName(
                database == null ? null : new Pair<DatabaseManager, String>(database, tableName), name);
        final StringBuilder sql = new StringBuilder();
        sql.append(colName).append(' ').append(type.sqliteName);
        // A NOT NULL column with no explicit default gets the type's nonNullValue as its default;
        // for example new ColumnDef("age", ColumnType.INT) yields "age INTEGER NOT NULL DEFAULT 0"
        // when the name is not aliased.
        if (!nullable) {
            sql.append(" NOT NULL");
            if (isEmpty(defaultValue)) {
                sql.append(" DEFAULT ").append(SqlUtils.quoteValue(type.nonNullValue));
            }
        }
        // An explicit default goes through formatValue, which leaves it unquoted for numeric types
        // and otherwise single-quotes it with inner quotes doubled, so a TEXT default of it's
        // becomes DEFAULT 'it''s'.
        if (!isEmpty(defaultValue)) {
            sql.append(" DEFAULT ").append(SqlUtils.formatValue(this, defaultValue));
        }
        if (!isEmpty(extra)) {
            sql.append(' ').append(extra);
        }
        return sql.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ColumnDef that = (ColumnDef) o;
        // Type and the other fields are ignored, so two definitions with the same name count as
        // one map key.
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
