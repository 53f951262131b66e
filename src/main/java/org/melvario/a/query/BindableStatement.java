/*
 * Builds the column list and placeholder text for parameterized INSERT and UPDATE statements, and
 * maps each column name to its 1-based bind position. Each subclass renders SQL in toSql, computes
 * positions in createIndexes, and caches them in columnIndexes. Builder calls that add columns
 * reset the cache to null. StatementBinder wraps an SQLiteStatement and looks up positions through
 * indexOf, so values are bound by column instead of by number. Positions follow the order the
 * columns were added, which matches the order of the '?' markers in the rendered text.
 */
package org.melvario.a.query;

import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.ColumnDef;
import org.melvario.db.DatabaseManager;
import org.melvario.db.SqlUtils;
import org.melvario.db.TableDefinition;
import org.melvario.util.CollectionUtils;

public abstract class BindableStatement {

    @NonNull
    public abstract Object toSql(@Nullable DatabaseManager database);

    @NonNull
    protected abstract Map<String, Integer> createIndexes();

    /**
     * Cached name-to-position map; null means stale, and indexOf rebuilds it on its next use.
     */
    Map<String, Integer> columnIndexes;

    /**
     * columnDef must be among the added columns; otherwise the map lookup yields null and unboxing
     * it throws NullPointerException.
     */
    public int indexOf(@NonNull ColumnDef columnDef) {
        if (columnIndexes == null) {
            // On a stale cache, toSql(null) renders without a database and refreshes columnIndexes
            // as a side effect, before the map is set again from the current lists.
            toSql(null);
            columnIndexes = createIndexes();
        }

        return columnIndexes.get(columnDef.name);
    }

    /**
     * Returns only the two comma-separated parts of an INSERT, the column names and the
     * placeholders, not the surrounding statement.
     */
    public static class InsertValues extends BindableStatement {

        private List<ColumnDef> columns;
        private TableDefinition table;

        public InsertValues(@NonNull TableDefinition table) {
            this.columns = new ArrayList<>(10);
            this.table = table;
        }

        public InsertValues addColumn(@NonNull ColumnDef column) {
            // Drops the cached positions so the next indexOf includes this column.
            columnIndexes = null;
            columns.add(column);
            return this;
        }

        @Override
        @NonNull
        protected Map<String, Integer> createIndexes() {
            Map<String, Integer> indexes = new HashMap<>();
            // Positions start at 1, which is SQLite's first parameter number; columns a, b, c give
            // a→1, b→2, c→3. A repeated name keeps its last position.
            int index = 1;
            int n = columns.size();
            for (int i = 0; i < n; i++, index++) {
                indexes.put(columns.get(i).name, index);
            }

            return indexes;
        }

        @Override
        @NonNull
        public CharSequence[] toSql(@Nullable DatabaseManager database) {
            StringBuilder names = new StringBuilder();
            StringBuilder refs = new StringBuilder();
            // With no columns both parts stay empty. Otherwise the first item is written without a
            // leading comma, so columns a and b give the resolved names "a,b" and the refs "?,?".
            if (columns.size() > 0) {
                names.append(SqlUtils.resolveColumnName(database, table, columns.get(0)));
                refs.append('?');

                for (int i = 1, size = columns.size(); i < size; ++i) {
                    names.append(",");
                    names.append(SqlUtils.resolveColumnName(database, table, columns.get(i)));
                    refs.append(",?");
                }
            }

            // Positions are refreshed on every render so they match the text just produced.
            columnIndexes = createIndexes();
            return new CharSequence[] { names, refs };
        }
    }

    /**
     * Builds an UPDATE whose SET and WHERE values are all bound parameters; SET columns are
     * numbered before WHERE columns, matching their order in the text.
     */
    public static class UpdateQuery extends BindableStatement {

        private TableDefinition table;
        private List<ColumnDef> setColumns;
        private List<ColumnDef> whereColumns;

        public UpdateQuery(@NonNull TableDefinition table) {
            this.setColumns = new ArrayList<>(10);
            this.whereColumns = new ArrayList<>(5);
            this.table = table;
        }

        public UpdateQuery set(@NonNull ColumnDef... columnDefs) {
            columnIndexes = null;
            CollectionUtils.addArrayItems(setColumns, columnDefs);
            return this;
        }

        public UpdateQuery where(@NonNull ColumnDef... columnDefs) {
            columnIndexes = null;
            CollectionUtils.addArrayItems(whereColumns, columnDefs);
            return this;
        }

        @Override
        @NonNull
        protected Map<String, Integer> createIndexes() {
            Map<String, Integer> indexes = new HashMap<>();
            // Running counter across both lists: set a, b and where id give a→1, b→2, id→3. A
            // column in both lists ends with its WHERE position, because the later put replaces
            // the earlier one.
            int index = 1;

            for (ColumnDef column : setColumns) {
                indexes.put(column.name, index++);
            }

            for (ColumnDef column : whereColumns) {
                indexes.put(column.name, index++);
            }

            return indexes;
        }

        @Override
        @NonNull
        public String toSql(@Nullable DatabaseManager database) {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append(SqlUtils.resolveTableName(database, table)).append(" SET ");
            // The guard keeps deleteCharAt from removing the space after SET when no columns were
            // set; otherwise it strips the trailing comma.
            if (!setColumns.isEmpty()) {
                for (ColumnDef column : setColumns) {
                    sql.append(SqlUtils.resolveColumnName(database, table, column)).append('=').append('?').append(',');
                }
                sql.deleteCharAt(sql.length() - 1);
            }

            // Each WHERE term is parenthesized and joined with AND, for example "UPDATE t SET
            // a=?,b=? WHERE (id=?)".
            if (!whereColumns.isEmpty()) {
                sql.append(" WHERE (").append(SqlUtils.resolveColumnName(database, table, whereColumns.get(0)))
                        .append("=?)");
                for (int i = 1, n = whereColumns.size(); i < n; ++i) {
                    ColumnDef column = whereColumns.get(i);
                    sql.append(" AND (").append(SqlUtils.resolveColumnName(database, table, column)).append("=?)");
                }
            }

            columnIndexes = createIndexes();
            return sql.toString();
        }
    }

    /**
     * Binds values to an SQLiteStatement by column, using the owning statement's positions; it is
     * created only through binder().
     */
    public static class StatementBinder {
        @NonNull
        private final SQLiteStatement sqliteStatement;

        @NonNull
        private final BindableStatement bindableStatement;

        private StatementBinder(@NonNull BindableStatement bindableStatement,
                @NonNull SQLiteStatement sqliteStatement) {
            this.bindableStatement = bindableStatement;
            this.sqliteStatement = sqliteStatement;
        }

        public void bindString(@NonNull ColumnDef columnDef, @NonNull String value) {
            sqliteStatement.bindString(bindableStatement.indexOf(columnDef), value);
        }

        /**
         * An int is widened and bound with bindLong, SQLite's integer binding.
         */
        public void bindInt(@NonNull ColumnDef columnDef, @NonNull int value) {
            sqliteStatement.bindLong(bindableStatement.indexOf(columnDef), value);
        }

        public void bindLong(@NonNull ColumnDef columnDef, @NonNull long value) {
            sqliteStatement.bindLong(bindableStatement.indexOf(columnDef), value);
        }
    }

    @NonNull
    public StatementBinder binder(@NonNull SQLiteStatement statement) {
        return new StatementBinder(this, statement);
    }
}
