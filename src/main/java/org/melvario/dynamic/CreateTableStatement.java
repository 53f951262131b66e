/*
 * Generates the CREATE TABLE statement for an object table, leaving out columns and unique-key
 * members whose dynamic level is above the database's schema level. The level comes from the
 * ClassDatabase's class manager and is 1 for any other database; with no database at all, every
 * column is written. The primary key comes first, then the remaining columns, then one UNIQUE
 * clause per unique key with REPLACE on conflict.
 */
package org.melvario.dynamic;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.DatabaseManager;
import org.melvario.db.SqlUtils;
import org.melvario.model.Pair;
import org.melvario.model.TypeDescriptor;

public abstract class CreateTableStatement extends BaseObjectTable
{
    //
    // constructor
    //

    protected CreateTableStatement(
            @NonNull final String tableName,
            @NonNull final TypeDescriptor metaInfo)
    {
        super(tableName, metaInfo);
    }

    //
    // public method
    //

    @Override
    public String createTableSql(@Nullable final DatabaseManager database)
    {
        // isInstance is false for null as well, so both a missing database and a non-ClassDatabase
        // manager fall back to level 1.
        final int schemaVersion = (database != null && ClassDatabase.class.isInstance(database)) ? ((ClassDatabase) database).getClassManager().getLevel() : 1;

        final Pair<DatabaseManager, String> databaseAndTable = database == null ? null : new Pair<DatabaseManager, String>(
                database,
                this.tableName);
        final String tableName = SqlUtils.resolveTableName(database, this);
        final StringBuilder buf = new StringBuilder();

        buf.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append('(');

        // primary key
        final ColumnDef pkey = this.getPrimaryKey();
        buf.append(SqlUtils.resolveColumnName(databaseAndTable, pkey)).append(' ').append(pkey.type.getSqliteName())
                .append(" PRIMARY KEY");
        if (this.isAutoIncrement())
        {
            buf.append(" AUTOINCREMENT");
        }

        // columns
        for (final ColumnDef column : this.getColumns())
        {
            // Skips the primary key by identity, since it was already written with its PRIMARY KEY
            // clause.
            if (pkey == column)
            {
                continue;
            }

            if (database != null && org.melvario.dynamic.ColumnDef.class.isInstance(column))
            {
                final org.melvario.dynamic.ColumnDef columnDef = (org.melvario.dynamic.ColumnDef) column;
                // Example: at schema level 2 a column declared at level 3 is left out; at level 3
                // or above it is included.
                if (schemaVersion >= columnDef.level)
                {
                    buf.append(", ").append(column.toSql(database, this.tableName));
                }
            }
            else
            {
                buf.append(", ").append(column.toSql(database, this.tableName));
            }
        }

        // uniques
        for (final ColumnDef[] unique : this.getUniqueKeys())
        {
            final StringBuilder uniqueBuilder = new StringBuilder();
            for (final ColumnDef column : unique)
            {
                // Key members go through the same level filter, so a UNIQUE clause never names a
                // column the statement leaves out.
                if (database == null || !org.melvario.dynamic.ColumnDef.class.isInstance(column))
                {
                    uniqueBuilder.append(SqlUtils.resolveName(databaseAndTable, column.name)).append(',');
                }
                else
                {
                    final org.melvario.dynamic.ColumnDef columnDef = (org.melvario.dynamic.ColumnDef) column;
                    if (schemaVersion >= columnDef.level)
                    {
                        uniqueBuilder.append(SqlUtils.resolveName(databaseAndTable, column.name)).append(',');
                    }
                }
            }
            // If every member was filtered out, the whole UNIQUE clause is skipped; otherwise the
            // trailing comma is removed.
            if (uniqueBuilder.length() > 0)
            {
                uniqueBuilder.deleteCharAt(uniqueBuilder.length() - 1);
            }
            else
            {
                continue;
            }
            // ON CONFLICT REPLACE makes an insert that clashes on the key replace the existing row
            // instead of failing.
            buf.append(", UNIQUE(").append(uniqueBuilder).append(") ON CONFLICT REPLACE");
        }

        buf.append(")");

        return buf.toString();
    }
}
