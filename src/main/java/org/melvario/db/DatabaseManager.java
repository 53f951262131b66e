package org.melvario.db;

import static org.melvario.util.LogUtil.error;
import static org.melvario.util.ObjectUtils.isEmpty;
import static org.melvario.util.ObjectUtils.equalsLoosely;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.a.query.SelectStatement;
import org.melvario.mvc.Named;

/**
 * Database management helper class.
 * <p>
 * Wraps an {@link SQLiteDatabase} to add custom methods to operate the database and to provide useful
 * helpers common to all implementations.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class DatabaseManager implements Named {

    /**
     * boolean of automatic table creation.
     */
    private final boolean autoCreate;

    /**
     * SQLiteDatabase.
     */
    @NonNull
    private final SQLiteDatabase database;

    /**
     * map of {@link TableManager}(s) keyed by their class(es); values are created lazily.
     */
    private final Map<Class<? extends TableManager>, TableManager> tables = new HashMap<>();

    /**
     * default constructor.
     *
     * @param database                the database to operate
     * @param autoCreate              whether determines automatic table creation
     * @param tableManagerDefinitions table manager classes known to this database
     */
    protected DatabaseManager(
            @NonNull final SQLiteDatabase database,
            final boolean autoCreate,
            @NonNull final List<Class<TableManager>> tableManagerDefinitions) {
        this.database = database;
        this.autoCreate = autoCreate;
        for (final Class<TableManager> def : tableManagerDefinitions) {
            // Known classes start with a null value. getTable uses containsKey to tell "known, not
            // yet created" apart from "unknown", because get returns null for both.
            this.tables.put(def, null);
        }
    }

    /**
     * Whether tables are created automatically when their manager is registered.
     *
     * @return {@code true} if automatic table creation is enabled
     */
    public boolean isAutoCreate() {
        return this.autoCreate;
    }

    /**
     * Determines whether current {@link SQLiteDatabase} is active.
     *
     * @return {@code true} if current {@link SQLiteDatabase} is active
     */
    public final boolean isOpen() {
        return this.database.isOpen();
    }

    /**
     * Closes current {@link SQLiteDatabase}.
     */
    public void close() {
        // Closes only when open, so a second call does nothing.
        if (isOpen()) {
            this.database.close();
        }
    }

    /**
     * Returns the table manager for the specified class.
     *
     * @param clazz the table manager class
     * @return the corresponding table manager instance
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public final <TM extends TableManager> TM getTable(@NonNull final Class<TM> clazz) {
        if (this.tables.containsKey(clazz)) {
            final TM tm = (TM) this.tables.get(clazz);
            if (tm == null) {
                // The instance is built on first request and stored, so later calls return the
                // same one.
                return createTable(clazz);
            } else {
                return tm;
            }
        } else {
            throw new TableException(clazz.getSimpleName(), "Unknown table: " + clazz.getSimpleName(), null);
        }
    }

    /**
     * Registers a new table with the specified table manager.
     *
     * @param clazz the table manager class
     * @return the new table manager instance
     */
    @NonNull
    @SuppressWarnings("unchecked")
    private <M extends TableManager> M createTable(@NonNull final Class<M> clazz) {
        try {
            // Needs an accessible no-arg constructor. Any failure, including one during table
            // creation, is logged and rethrown as IllegalArgumentException.
            final M table = clazz.newInstance();
            table.accept(this);
            if (isAutoCreate()) {
                // The table is created before the instance is stored. If creation throws, the map
                // keeps null and the next getTable tries again.
                createTableIfMissing(table.getTable());
            }
            this.tables.put(clazz, table);
            return table;
        } catch (final Throwable e) {
            error(getName(), "register TableManager failed: " + clazz.getSimpleName(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Checks if the named table exist for current database context.
     * Calls {@link Cursor#getCount()} on the query result to determine if the table does exist.
     * If method can not resolve the query, an exception will be raised.
     *
     * @param tableName table name
     * @return {@code true} if table exist
     */
    public final boolean tableExists(final String tableName) {
        // Returns false for an empty name without querying.
        if (isEmpty(tableName)) {
            return false;
        }
        Cursor cursor = null;
        try {
            // The name is a bound argument. Only type='table' rows count, so a view or index with
            // that name is not reported.
            final String sql = "SELECT 1 as table_exists FROM sqlite_master WHERE type='table' AND name=?";
            cursor = rawQuery(sql, new String[]{tableName});
            return cursor.getCount() > 0;
        } catch (final Exception e) {
            throw new DatabaseException("call isTableExist(" + tableName + ") failed", e);
        } finally {
            // The finally block closes the cursor on every path, including the normal return.
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Finds all columns of the specified table whose name contains the specified text.
     * <p>
     * If method can not resolve the query, an exception will be raised.
     *
     * @param tableName  table name
     * @param columnName text to search for in the column names
     * @return the names of the matching columns
     */
    @NonNull
    public final List<String> getColumnNames(final String tableName, final String columnName) {
        Cursor cursor = null;
        final List<String> cols = new ArrayList<>();
        try {
            final String sql = "PRAGMA table_info(" + SqlUtils.toSafeName(tableName) + ")";
            cursor = rawQuery(sql, null);
            if (cursor == null) {
                return cols;
            }
            String name;
            while (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex("name"));
                // This is a case-sensitive substring match: "id" also matches "author_id", and an
                // empty text matches every column. A null text throws here and surfaces as
                // DatabaseException.
                if (name.contains(columnName)) {
                    cols.add(name);
                }
            }
            return cols;
        } catch (final Exception e) {
            throw new DatabaseException("call getColumnName(" + tableName + ", " + columnName + ") failed", e);
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Checks if the specified column exist for current database context.
     * Iterates over the resultset to determine if the column name is part of the columns' names list.
     * <p>
     * If method can not resolve the query, an exception will be raised.
     *
     * @param tableName  table name
     * @param columnName column's name
     * @return {@code true} if a named column exist inside named table of current database context
     */
    public final boolean columnExists(final String tableName, final String columnName) {
        // A null column name returns false without querying.
        if (columnName == null) {
            return false;
        }
        Cursor cursor = null;
        String name;
        try {
            final String sql = "PRAGMA table_info(" + SqlUtils.toSafeName(tableName) + ")";
            cursor = rawQuery(sql, null);
            if (cursor == null) {
                return false;
            }
            while (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex("name"));
                if (equalsLoosely(columnName, name)) {
                    return true;
                }
            }
            return false;
        } catch (final Exception e) {
            throw new DatabaseException("call isColumnExists(" + tableName + ", " + columnName + ") failed", e);
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * Get the {@link SQLiteDatabase} object of current database context.
     *
     * @return {@link SQLiteDatabase} object.
     */
    @NonNull
    public final SQLiteDatabase getDatabase() {
        // Only this accessor checks the open state. The pass-through methods below call the
        // database directly.
        if (!this.database.isOpen()) {
            throw new ClosedDatabaseException();
        }
        return this.database;
    }

    public void createTableIfMissing(@NonNull final TableDefinition def) {
        // Only existence is checked. A table that is already present is left as it is, even if its
        // columns differ from def.
        if (tableExists(SqlUtils.resolveTableName(this, def.tableName))) {
            return;
        }

        this.database.execSQL(def.createTableSql(this));
    }

    /**
     * Use startTransaction, then markTransactionSuccessful, then endTransaction in a finally
     * block. Ending without marking success rolls the work back.
     */
    public void startTransaction() {
        this.database.beginTransaction();
    }

    public void markTransactionSuccessful() {
        this.database.setTransactionSuccessful();
    }

    public void endTransaction() {
        this.database.endTransaction();
    }

    public void execSql(@NonNull final String sql) {
        this.database.execSQL(sql);
    }

    public void execSql(@NonNull final String sql, @NonNull final Object[] bindArgs) {
        this.database.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(@NonNull final String sql, final String[] args) {
        return this.database.rawQuery(sql, args);
    }

    public int delete(final String tableName, final String whereClause, final String[] whereArgs) {
        return this.database.delete(tableName, whereClause, whereArgs);
    }

    public int update(@NonNull final String table, final ContentValues values, final String whereClause,
            final String[] whereArgs) {
        return this.database.update(table, values, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(@NonNull final String s) {
        return this.database.compileStatement(s);
    }

    /**
     * Reads the value of the first column of the first row returned by the select statement.
     *
     * @param type       column type of the value
     * @param select     select statement
     * @param defaultVal default value, returned when there is no row or the query fails
     * @param <VT>       expected return type
     * @return return value
     */
    @SuppressWarnings("unchecked")
    public <VT> VT queryValue(final ColumnType type, final SelectStatement select, final VT defaultVal) {
        Cursor cursor = null;
        try {
            cursor = this.rawQuery(select.build(this), null);
            // Index 0 is the first column of the first row. Extra rows and columns are ignored.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                return SqlUtils.readValue(0, type, defaultVal, cursor);
            } else {
                return defaultVal;
            }
        } catch (final Exception ignore) {
            // Any failure, including malformed SQL, returns defaultVal, so a failure looks the
            // same as an empty result.
            return defaultVal;
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
