package org.melvario.db;

import static org.melvario.util.ObjectUtils.toDouble;
import static org.melvario.util.ObjectUtils.toLong;
import static org.melvario.util.ObjectUtils.toStringSafe;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.Set;

import org.melvario.dynamic.ClassDatabase;
import org.melvario.a.query.InsertQuery;
import org.melvario.a.query.SelectBase;
import org.melvario.model.Pair;

/**
 * Utility class providing basic methods of SQL grammar for different needs.
 */
@SuppressWarnings("UnusedDeclaration")
public class SqlUtils {

    /**
     * Translates into a safe name any character of argument that does not comply with the
     * [A-Za-z0-9_] pattern.
     *
     * @param str input name to be analyzed
     * @return calculated name
     */
    public static String toSafeName(@NonNull final String str) {
        // Lowercases, then turns each character outside [_A-Za-z0-9] into "_". Distinct inputs can
        // collide: "a-b" and "a b" both become "a_b".
        return str.toLowerCase().replaceAll("[^_A-Za-z0-9]", "_");
    }

    /**
     * Translates into a safe name any character of argument that does not comply with the
     * [A-Za-z0-9_] pattern.
     *
     * @param str input name to be analyzed
     * @return calculated name
     */
    public static String toSafeIdentifier(@NonNull final String str) {
        // Gives the same result as toSafeName; only the order inside the character class differs.
        return str.toLowerCase().replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * 将指定内容加入到{@link ContentValues}中
     *
     * @param values map to put in
     * @param out    values output
     */
    public static void putValues(@NonNull final Map<? extends ColumnDef, ?> values,
            @NonNull final ContentValues out) {
        for (final Map.Entry<? extends ColumnDef, ?> entry : values.entrySet()) {
            final String column = entry.getKey().name;
            final Object value = entry.getValue();
            // Null values are skipped, so the column is left unset rather than written as NULL.
            if (null == value) {
                continue;
            }

            final Class<?> valueType = value.getClass();
            // Classes are compared exactly. Boolean is stored as 1 or 0; other types fall through
            // to String.valueOf.
            if (String.class == valueType) {
                out.put(column, (String) value);
            } else if ((int.class == valueType) || (Integer.class == valueType)) {
                out.put(column, (Integer) value);
            } else if ((long.class == valueType) || (Long.class == valueType)) {
                out.put(column, (Long) value);
            } else if ((float.class == valueType) || (Float.class == valueType)) {
                out.put(column, (Float) value);
            } else if ((double.class == valueType) || (Double.class == valueType)) {
                out.put(column, (Double) value);
            } else if (Boolean.class == valueType) {
                out.put(column, ((Boolean) value) ? 1L : 0L);
            } else {
                out.put(column, String.valueOf(value));
            }
        }
    }

    /**
     * <p>returns the value as is for numeric column types, quoted otherwise; {@code null} becomes NULL.</p>
     *
     * @param column column definition
     * @param value  object value
     * @return formatted string
     */
    public static String formatValue(@NonNull final ColumnDef column, @Nullable final String value) {
        if (null == value) {
            return "NULL";
        }

        // Numeric types are inserted verbatim and all others are wrapped in single quotes, e.g.
        // INT "5" gives 5 and TEXT "abc" gives 'abc'.
        if ((ColumnType.ID == column.type)
                || (ColumnType.INT == column.type)
                || (ColumnType.TIME == column.type)
                || (ColumnType.BOOLEAN == column.type)
                || (ColumnType.REAL == column.type)) {
            return value;
        } else {
            return "'" + value.replace("'", "''") + "'";
        }
    }

    public static String quoteValue(@Nullable final Object value) {
        if (value == null) {
            return "NULL";
        } else if (CharSequence.class.isInstance(value)) {
            return "'" + String.valueOf(value).replace("'", "''") + "'";
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Recreates the table without the excluded columns, keeping the data of the other columns.
     *
     * @param database database
     * @param table    table
     * @param excludes names of the columns to drop
     */
    public static void rebuildTable(@NonNull final DatabaseManager database,
            @NonNull final TableDefinition table,
            @NonNull final Set<String> excludes) {
        final TableDefinition newTable = table.withoutColumns(excludes);
        final String tableName = resolveTableName(database, table);
        // For example, "notes" is renamed to "notes_old". An existing table with that name makes
        // the rename fail.
        final String tempTableName = tableName + "_old";

        // step1. rename table with temp name
        database.execSql(String.format("ALTER TABLE %1$s RENAME TO %2$s", tableName, tempTableName));
        // step2. create a new table
        database.execSql(newTable.createTableSql(database));

        // step3. copy data from backup temp table to new table
        SelectBase.TableSelect fromTemp = new SelectBase.TableSelect(tempTableName);
        final InsertQuery insert = new InsertQuery().setTable(table);
        for (final ColumnDef def : table.getColumns()) {
            // Exclusions are matched against the unresolved def.name. Each kept column is added to
            // both the select and the insert in the same order, so values line up.
            if (excludes.contains(def.name)) {
                continue;
            }
            fromTemp.addColumns(new ColumnDef[]{def});
            insert.addColumn(def);
        }
        insert.setValues(fromTemp);
        // The four steps run as separate statements. If this copy fails, the data stays in the
        // temporary table and the new table stays empty.
        database.execSql(insert.sql());

        // clean
        database.execSql("DROP TABLE " + tempTableName);
    }

    @SuppressWarnings("unchecked")
    public static <VT> VT readValue(@NonNull final int index, @NonNull final ColumnType type, final VT defaultVal,
            @NonNull final Cursor cursor) {
        if ((ColumnType.ID == type) || (ColumnType.INT == type) || (ColumnType.TIME == type)) {
            // ID, INT and TIME are returned as Long. When index < 0, defaultVal goes through
            // toLong with 0 as the fallback.
            return (VT) Long.valueOf(toLong(index >= 0 ? Long.valueOf(cursor.getLong(index)) : defaultVal, 0L));
        } else if (ColumnType.BOOLEAN == type) {
            final long boolVal = toLong(index >= 0 ? Long.valueOf(cursor.getLong(index)) : defaultVal, 0L);
            // Any nonzero stored value reads as true.
            return (VT) Boolean.valueOf(0 != boolVal);
        } else if (ColumnType.REAL == type) {
            // Read through getDouble, so the stored double precision is kept.
            return (VT) Double.valueOf(toDouble(index >= 0 ? Double.valueOf(cursor.getDouble(index)) : defaultVal, 0.0));
        } else {
            // Other types are returned as String through an unchecked cast to VT.
            return (VT) (index >= 0 ? cursor.getString(index) : defaultVal);
        }
    }

    public static String readColumnValue(@NonNull final ColumnDef defaultValues, @NonNull final Cursor cursor) {
        final int columnIndex = cursor.getColumnIndex(defaultValues.name);

        // not exists
        if (columnIndex < 0) {
            // A column absent from the cursor yields the definition's defaultValue rather than
            // null.
            return defaultValues.defaultValue;
        } else if ((ColumnType.ID == defaultValues.type)
                || (ColumnType.INT == defaultValues.type)
                || (ColumnType.TIME == defaultValues.type)) {
            return toStringSafe(cursor.getLong(columnIndex));
        } else if (ColumnType.BOOLEAN == defaultValues.type) {
            return toStringSafe(cursor.getLong(columnIndex));
        } else if (ColumnType.REAL == defaultValues.type) {
            return toStringSafe(cursor.getDouble(columnIndex));
        } else {
            return cursor.getString(columnIndex);
        }
    }

    public static String resolveTableName(@Nullable final DatabaseManager database,
            @NonNull final TableDefinition table) {
        return resolveTableName(database, table.tableName);
    }

    public static String resolveTableName(@Nullable final DatabaseManager database, @NonNull final String tableName) {
        // A ClassDatabase resolves its own table names; any other manager gets toSafeName.
        if ((database != null) && ClassDatabase.class.isInstance(database)) {
            return ((ClassDatabase) database).resolveName(tableName);
        } else {
            return toSafeName(tableName);
        }
    }

    public static String resolveColumnName(@NonNull final DatabaseManager database, @NonNull final TableDefinition table,
            @NonNull final ColumnDef column) {
        return resolveName(new Pair<DatabaseManager, String>(database, table.tableName), column.name);
    }

    public static String resolveName(@Nullable final Pair<DatabaseManager, String> table,
            @NonNull final String columnName) {
        // With no pair, or a manager that is not a ClassDatabase, the column name is returned
        // unchanged.
        if ((table != null) && ClassDatabase.class.isInstance(table.getFirst())) {
            return ((ClassDatabase) table.getFirst()).resolveAlias(table.getSecond(), columnName);
        } else {
            return columnName;
        }
    }

    public static String resolveColumnName(@Nullable final Pair<DatabaseManager, String> table,
            @NonNull final ColumnDef def) {
        return resolveName(table, def.name);
    }
}
