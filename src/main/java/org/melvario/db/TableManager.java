/*
 * Gives each table definition a manager that reaches its database through a weak reference set by
 * accept, and groups SQLite reads and writes into helper classes. Updater, Inserter and Deleter
 * are static helpers without fields that turn column maps and Condition arrays into ContentValues
 * and where strings with argument arrays before calling SQLiteDatabase. Querier builds SELECT text
 * and hands the cursor to a ListReader. Exists is an inner class bound to this manager's table and
 * database, created lazily by getExists. accept must run before any method that calls getDatabase,
 * otherwise that call throws IllegalStateException.
 */
package org.melvario.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.a.query.Alias;
import org.melvario.a.query.Condition;
import org.melvario.a.query.Operator;
import org.melvario.a.query.ParamConditions;
import org.melvario.a.query.SelectBase;
import org.melvario.a.query.SelectExistsQuery;
import org.melvario.a.query.SelectStatement;
import org.melvario.a.query.WhereClause;
import org.melvario.model.Consumer;
import org.melvario.model.Describable;
import org.melvario.model.MapEntry;
import org.melvario.model.ObjectKey;
import org.melvario.model.Pair;
import org.melvario.util.LogUtil;

/**
 * @param <TBL> table definition
 */
public abstract class TableManager<TBL extends TableDefinition> implements Consumer<DatabaseManager> {

    /**
     * Database Manager of this table
     */
    private WeakReference<? extends DatabaseManager> owner;

    /**
     * Table of this Table Manager
     */
    public final TBL table;

    protected TableManager(@NonNull TBL table) {
        this.table = table;
    }

    /**
     * Holds the manager weakly, so a later call replaces the previous owner; this is the call that
     * makes isUninitialized turn false.
     */
    @Override
    public void accept(@NonNull DatabaseManager dbManager) {
        owner = new WeakReference<>(dbManager);
    }

    public boolean isUninitialized() {
        return owner == null;
    }

    /**
     * Has two failure modes: IllegalStateException before accept has run, and
     * ClosedDatabaseException once the weakly held manager has been collected, so callers get
     * either a live manager or an exception, never null.
     */
    @NonNull
    public DatabaseManager getDatabase() {
        if (isUninitialized()) {
            throw new IllegalStateException("TableManager not init");
        }
        DatabaseManager database = owner.get();
        if (database == null) throw new ClosedDatabaseException();
        return database;
    }

    @NonNull
    public final TBL getTable() {
        return table;
    }

    /**
     * Runs the select against this manager's database; a query error yields an empty list through
     * Querier.selectRaw rather than an exception, though getDatabase itself can still throw.
     */
    @NonNull
    protected final <D> List<D> query(@NonNull SelectBase query, @NonNull CursorReader.ListReader<D> reader) {
        return new Querier().select(getDatabase(), query, reader);
    }

    // -- UPDATE methods -- //

    public static class Updater {

        /**
         * Returns the affected row count from updateWithOnConflict, or -1 after logging when that
         * call throws, so callers test >= 0 for success and a match of zero rows still counts as
         * success; putValues and the where building run before the try, so their failures
         * propagate.
         */
        public int update(@NonNull DatabaseManager database, @NonNull TableDefinition table,
                          @NonNull Map<ColumnDef, ?> datas, int conflictAlgorithm,
                          Condition... conditions) {
            final SQLiteDatabase db = database.getDatabase();
            ContentValues contentValues = new ContentValues();
            // prepare values and conditions
            SqlUtils.putValues(datas, contentValues);
            // The pair fills the whereClause and whereArgs parameters of the update, so the values
            // in the array are bound to the placeholders in the string.
            Pair<String, String[]> where = new ParamConditions()
                    .addConditions(conditions).build();
            try {
                return db.updateWithOnConflict(
                        SqlUtils.resolveTableName(database, table), contentValues,
                        where.getFirst(), where.getSecond(),
                        conflictAlgorithm);
            } catch (Throwable e) {
                LogUtil.error("TableManager", "update record failed", e);
                return -1;
            }
        }


        /**
         * Copies the entries into a map; when a column repeats, the last entry wins because
         * HashMap.put overwrites the earlier value.
         */
        @SafeVarargs
        public final boolean updateById(@NonNull final SqliteHelper database, @NonNull final TableDefinition table, long id,
                                        @NonNull final MapEntry<ColumnDef, ?>... entries) {
            // update
            Map<ColumnDef, Object> contentValues = new HashMap<>();
            for (MapEntry<ColumnDef, ?> ee : entries) {
                contentValues.put(ee.getKey(), ee.getValue());
            }
            // do update
            return updateById(database, table, id, contentValues);
        }


        /**
         * Restricts the update to the row with this id and the current schema's authorGid; a row
         * with this id but another author stays unchanged, and the call still returns true because
         * 0 rows is >= 0.
         */
        protected boolean updateById(@NonNull SqliteHelper database,
                                     @NonNull TableDefinition table, final long id,
                                     @NonNull Map<ColumnDef, ?> contentValues) {
            return update(database, table,
                    contentValues, SQLiteDatabase.CONFLICT_FAIL,
                    new Condition(TableDefinition.ID_COLUMN, id),
                    new Condition(BaseObjectTable.authorGid, database.getSchema().getSequence())
            ) >= 0;
        }

    }


    // -- INSERT methods -- //

    public static class Inserter {
        /**
         * Returns the new rowid from insertWithOnConflict, or -1 when the call throws, after
         * logging under the table name together with the full value map.
         */
        public long insert(@NonNull DatabaseManager database, @NonNull TableDefinition table,
                           @NonNull Map<? extends ColumnDef, ?> datas, int conflictAlgorithm) {
            final SQLiteDatabase db = database.getDatabase();
            ContentValues contentValues = new ContentValues();

            SqlUtils.putValues(datas, contentValues);
            try {
                return db.insertWithOnConflict(
                        SqlUtils.resolveTableName(database, table),
                        null, contentValues, conflictAlgorithm);
            } catch (Throwable e) {
                LogUtil.error(table.tableName, "add record failed: table=" + table.tableName + ", values=" + datas, e);
                return -1;
            }
        }
    }

    // -- DELETE methods -- //

    public static class Deleter {

        /**
         * Turns each map entry into one Condition in the map's iteration order, then deletes
         * through the overload without a schema, so no authorGid filter is added; for example, two
         * entries give two conditions.
         */
        public int delete(@NonNull DatabaseManager database, @NonNull TableDefinition table, @NonNull Map<ColumnDef, Object> values) {
            Condition[] conditions = new Condition[values.size()];
            int i = 0;
            for (Map.Entry<ColumnDef, Object> cv : values.entrySet()) {
                conditions[i] = new Condition(cv.getKey(), cv.getValue());
                i++;
            }
            return delete(database, table, conditions);
        }

        public int delete(@NonNull DatabaseManager database, @NonNull TableDefinition table, Condition... conditions) {
            return delete(database, table, null, conditions);
        }


        /**
         * Adds the authorGid filter only when a schema is given and the table has that column,
         * then appends the caller's conditions; unlike update and insert, exceptions from
         * db.delete are not caught here.
         */
        public int delete(@NonNull DatabaseManager database, @NonNull TableDefinition table, @Nullable Describable schema, Condition... conditions) {
            final SQLiteDatabase db = database.getDatabase();

            ParamConditions where = new ParamConditions();
            if (schema != null && table.hasColumn(BaseObjectTable.authorGid.name)) {
                where.addEquals(BaseObjectTable.authorGid, schema.getSequence());
            }
            where.addConditions(conditions);

            Pair<String, String[]> conditionPair = where
                    .build();
            return db.delete(SqlUtils.resolveTableName(database, table), conditionPair.getFirst(), conditionPair.getSecond());
        }


        /**
         * Always filters by the helper's own schema sequence before the caller's conditions,
         * without checking whether the table has an authorGid column.
         */
        public int delete(@NonNull SqliteHelper database, @NonNull BaseObjectTable table, Condition... conditions) {
            final SQLiteDatabase db = database.getDatabase();
            // The CONDITIONS to WHERE clause
            Pair<String, String[]> conditionPair = new ParamConditions()
                    .addEquals(BaseObjectTable.authorGid, database.getSchema().getSequence())
                    .addConditions(conditions)
                    .build();
            return db.delete(SqlUtils.resolveTableName(database, table), conditionPair.getFirst(), conditionPair.getSecond());
        }

    }

    /**
     * Bound to the enclosing manager, so every query uses its table and getDatabase(); in the
     * three exists checks a getDatabase failure happens inside the try and comes back as false,
     * while the update methods let it propagate.
     */
    public class Exists {

        /**
         * True only when the first column of the first row is positive; an error or an empty
         * result gives false. The SQL runs as a raw string with no bind arguments.
         */
        public boolean hasRows(Condition... conditions) {
            Cursor cursor = null;
            try {
                SelectExistsQuery select = new SelectExistsQuery(table).where(conditions);
                cursor = getDatabase().rawQuery(select.sql(), null);
                if (cursor.moveToFirst() && cursor.getInt(0) > 0) return true;
            } catch (Exception e) {
                // ignore
            } finally {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }
            return false;
        }


        /**
         * Same check as hasRows with a single equality on one column; hasId reuses it with the id
         * column.
         */
        public boolean hasRowWith(@NonNull ColumnDef column, @NonNull Object value) {
            Cursor cursor = null;
            try {
                SelectExistsQuery select = new SelectExistsQuery(table).whereEquals(column, value);
                String sql = select.sql();
                cursor = getDatabase().rawQuery(sql, null);
                if (cursor.moveToFirst() && cursor.getInt(0) > 0) return true;
            } catch (Exception e) {
                // ignore
            } finally {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }
            return false;
        }

        /**
         * Whether a row other than the owner's holds value in column. Any failure is swallowed and
         * reported as false.
         */
        public boolean hasOtherRow(@NonNull ObjectKey.HasObjectKey owner, @NonNull ColumnDef column, @NonNull Object value) {
            try {
                // Selects the constant 1 for rows that hold the value and whose id differs from
                // the owner's key id; 0L is passed as the default value, and only a result above 0
                // counts as another row.
                SelectStatement selectExists = new SelectStatement(table).setTarget(1);
                selectExists.getWhere().addEquals(column, value);
                selectExists.getWhere().addCondition(TableDefinition.ID_COLUMN, Operator.NOT_EQUAL, owner.getKey().getId());
                return getDatabase().queryValue(ColumnType.INT, selectExists, 0L) > 0;
            } catch (Exception ignore) {
                // must return false
            }
            return false;
        }

        public boolean hasId(final long id) {
            return hasRowWith(TableDefinition.ID_COLUMN, id);
        }

        /**
         * Sets column to value in the rows that match the conditions (every row without any).
         */
        public boolean update(@NonNull ColumnDef column, @Nullable Object value, Condition... conditions) {
            Map<ColumnDef, Object> values = new HashMap<>();
            values.put(column, value);
            // CONFLICT_NONE runs a plain UPDATE; the result is true whenever Updater returns at
            // least 0, including when no row matched.
            return new Updater().update(getDatabase(), table, values, SQLiteDatabase.CONFLICT_NONE, conditions) >= 0;
        }

        /**
         * Sets the column of value to its value in the rows that match where.
         */
        public boolean update(@NonNull Condition where, @NonNull Condition value) {
            // Example: where = (id, 5) and value = (title, "x") set title to "x" in the rows that
            // match the id condition.
            return update(value.getColumn(), value.getValue(), where);
        }

    }


    // -- TABLE methods -- //
    private Exists exists;

    /**
     * Creates the Exists instance at most once under the manager's lock; Exists has no fields of
     * its own, so one instance serves all callers.
     */
    public Exists getExists() {
        synchronized (this) {
            if (exists == null) exists = new Exists();
        }
        return exists;
    }

    // -- Utility methods -- //

    protected Map<ColumnDef, Integer> mapColumns(@NonNull TableDefinition table, @NonNull Cursor cursor) {
        // Maps every column of the definition to its cursor index, storing -1 from getColumnIndex
        // for names the cursor lacks; an empty cursor gives an empty map.
        Map<ColumnDef, Integer> index = new HashMap<>();
        // Steps forward only to confirm that a row exists, and moveToPrevious then restores the
        // position, so the caller's read loop starts where it would have; a fresh cursor goes from
        // -1 to 0 and back to -1.
        if (cursor.moveToNext()) {
            for (ColumnDef column : table.getColumns()) {
                int ci = cursor.getColumnIndex(column.name);
                index.put(column, ci);
            }
        }
        cursor.moveToPrevious();
        return index;
    }

    // -- process methods -- //

    public long getLastId() {
        try {
            // Reads max(id) through queryValue with 0L passed as the default; any exception is
            // logged and becomes -1, so -1 marks a failure rather than an id.
            return getDatabase().queryValue(ColumnType.INT,
                    new SelectStatement(table)
                            .setTarget(new Alias("max(" + TableDefinition.ID_COLUMN.name + ")")), 0L);
        } catch (Exception e) {
            LogUtil.error(table.tableName, "query last id failed", e);
            return -1;
        }
    }

    /**
     * Counts all rows with no conditions and reports true for a count of 0 or less.
     */
    public boolean isEmpty() {
        final DatabaseManager database = getDatabase();
        @NonNull Integer count = new Querier().count(database, table);
        return count <= 0;
    }

    /**
     * Holds no state; each method takes the database or manager as a parameter, and each method
     * that opens a cursor closes it in a finally block.
     */
    public static class Querier {


        @NonNull
        public <D> List<D> select(@NonNull DatabaseManager database, @NonNull SelectBase select, @NonNull CursorReader.ListReader<D> reader) {
            // Builds the SQL text for this database and runs it through selectRaw, inheriting its
            // empty-list fallback.
            return selectRaw(database, select.build(database), reader);
        }


        @NonNull
        public <D> List<D> select(@NonNull TableManager<?> manager,
                                  @NonNull String sql,
                                  @NonNull CursorReader.ListReader<D> reader) {
            return selectRaw(manager.getDatabase(), sql, reader);
        }

        @NonNull
        public <D> List<D> select(@NonNull DatabaseManager database,
                                  @NonNull TableDefinition table,
                                  int offset, int limit,
                                  @NonNull CursorReader.ListReader<D> reader,
                                  @Nullable WhereClause where) {
            // Builds plain SQL text: the resolved table name, then the where clause text, with no
            // bind arguments passed to rawQuery.
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM ").append(SqlUtils.resolveTableName(database, table));
            if (where != null) sql.append(where.toSql(database, true));
            // SQLite takes OFFSET only after a LIMIT; -1 is no limit.
            if (limit > 0 || offset > 0) sql.append(" LIMIT ").append(limit > 0 ? limit : -1);
            // Examples: limit 10 and offset 0 give " LIMIT 10"; limit 0 and offset 20 give " LIMIT
            // -1 OFFSET 20"; limit and offset both -1 add nothing.
            if (offset > 0) sql.append(" OFFSET ").append(offset);

            return selectRaw(database, sql.toString(), reader);
        }


        @NonNull
        public <D> List<D> select(@NonNull TableManager<?> manager, CursorReader.ListReader<D> reader) {
            // -1 for both disables LIMIT and OFFSET in the SQL builder, so every row is read.
            final int offset = -1;
            final int limit = -1;
            return select(manager, offset, limit, reader);
        }

        @NonNull
        public <D> List<D> select(@NonNull TableManager<?> manager, final int offset, final int limit, CursorReader.ListReader<D> reader) {
            WhereClause where = null;
            return select(manager, offset, limit, reader, where);
        }

        @NonNull
        public <D> List<D> select(@NonNull TableManager<?> manager, @NonNull CursorReader.ListReader<D> reader, @NonNull Condition... conditions) {
            final int offset = -1;
            final int limit = -1;
            // Wraps the conditions in a WhereClause tied to this manager's table before joining
            // the paged overload.
            WhereClause where = new WhereClause(manager.table).addConditions(conditions);
            return select(manager, offset, limit, reader, where);
        }


        @NonNull
        public <D> List<D> select(@NonNull TableManager<?> manager, final int offset, final int limit, @NonNull CursorReader.ListReader<D> reader, @NonNull Condition... conditions) {
            WhereClause where = new WhereClause(manager.table).addConditions(conditions);
            return select(manager, offset, limit, reader, where);
        }

        @NonNull
        public <D> List<D> select(@NonNull TableManager<?> manager, int offset, int limit, @NonNull CursorReader.ListReader<D> reader, @Nullable WhereClause where) {
            DatabaseManager database = manager.getDatabase();
            return select(database, manager.table, offset, limit, reader, where);
        }


        /**
         * Takes a raw TableManager; the ids come from the table returned by getTable on the
         * manager's database.
         */
        public long[] selectIds(@NonNull TableManager manager, @NonNull Condition... conditions) {
            return selectIds(manager.getDatabase(), manager.getTable(), conditions);
        }

        /**
         * Unlike selectRaw, errors propagate to the caller, and only the cursor close is
         * guaranteed; the array is sized from getCount and filled in cursor order from the first
         * column, the id, so three matching rows give a length-3 array.
         */
        public long[] selectIds(@NonNull DatabaseManager database, @NonNull TableDefinition table, @NonNull Condition... conditions) {
            Cursor cursor = null;
            try {
                @NonNull String sql = new SelectBase.TableSelect(table)
                        .addColumns(TableDefinition.ID_COLUMN)
                        .where(conditions)
                        .sql();
                cursor = database.rawQuery(sql, null);
                long[] ids = new long[cursor.getCount()];
                if (ids.length > 0) {
                    int i = 0;
                    while (cursor.moveToNext()) {
                        ids[i] = cursor.getLong(0);
                        i++;
                    }
                }
                return ids;
            } finally {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }
        }

        @NonNull
        public <D> List<D> selectRaw(@NonNull DatabaseManager database,
                                     @NonNull String sql,
                                     @NonNull CursorReader.ListReader<D> reader) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, null);
                // clearItems empties the reader first, so a reused reader does not mix earlier
                // results into this list.
                return reader.clearItems().fill(cursor).getResult();
            } catch (Exception e) {
                // log and fall back to an empty list
                LogUtil.error(e.getStackTrace()[1].getClassName(), "query object failed: " + sql, e);
                // The error was logged under the class name from the second frame of its stack
                // trace; returning a fresh empty list means callers cannot tell a failed query
                // from one with no rows.
                return new ArrayList<>();
            } finally {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }
        }


        @Nullable
        public Integer count(@NonNull DatabaseManager database, @NonNull TableDefinition table, @NonNull Condition... conditions) {
            // COUNT(1) yields one row; null is returned only when the cursor has no first row.
            String qry = "SELECT COUNT(1) AS RET_COUNT FROM " + SqlUtils.resolveTableName(database, table) +
                    new WhereClause(table).addConditions(conditions).toSql(database, true);
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(qry, null);
                if (cursor.getCount() <= 0 || !cursor.moveToFirst()) return null;
                return cursor.getInt(0);
            } catch (Exception e) {
                LogUtil.warn("TableManager", "query object count failed: " + qry, e);
                // Unlike selectRaw, failures are logged and then rethrown as DatabaseException
                // carrying the SQL text.
                throw new DatabaseException("query object count failed: " + qry, e);
            } finally {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }
        }

    }


}
