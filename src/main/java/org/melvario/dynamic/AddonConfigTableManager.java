/*
 * Reads and replaces per-class addon configuration rows in the addon_config table. queryConfig
 * selects the stored config string for a class code and addon code, returning null on any failure.
 * saveConfig, inside one transaction, deletes the rows whose author gid equals the schema sequence
 * and whose class code matches. It then inserts one row per map entry, with the AddonDefine
 * serialised to JSON by Gson, through a statement built by compileInsert.
 */
package org.melvario.dynamic;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

import org.melvario.db.ColumnType;
import org.melvario.db.DatabaseException;
import org.melvario.db.SqliteHelper;
import org.melvario.db.TableManager;
import org.melvario.a.query.BindableStatement;
import org.melvario.a.query.Condition;
import org.melvario.a.query.SelectStatement;
import org.melvario.model.Describable;
import org.melvario.addon.AddonDefine;
import org.melvario.util.LogUtil;

public class AddonConfigTableManager extends TableManager<AddonConfigTable>
{
    //
    // constructor
    //

    public AddonConfigTableManager()
    {
        super(AddonConfigTable.INSTANCE);
    }

    //
    // method
    //

    @Override
    @NonNull
    public SqliteHelper getDatabase()
    {
        // Narrows the return type so callers get SqliteHelper methods directly; any other database
        // type throws ClassCastException here.
        return (SqliteHelper) super.getDatabase();
    }

    @Nullable
    public String queryConfig(@NonNull final String clazzCode, @NonNull final String addonCode)
    {
        try
        {
            final SelectStatement statement = new SelectStatement(AddonConfigTable.INSTANCE);
            statement.setTarget(AddonConfigTable.ADDON_CONFIG);
            statement.getWhere().addEquals(AddonConfigTable.CLAZZ_CODE, clazzCode)
                    .addEquals(AddonConfigTable.ADDON_CODE, addonCode);

            final SqliteHelper helper = this.getDatabase();
            return helper.queryValue(ColumnType.STRING, statement, null);
        }
        catch (Exception e)
        {
            // Any failure, including one from getDatabase or from building the statement, is
            // logged and turned into null.
            LogUtil.warn("YoAddonConfigTableManager", "query addon config failed", e);
            return null;
        }
    }

    public boolean saveConfig(
            @NonNull final String clazzCode,
            @NonNull final Map<String, AddonDefine> configs)
    {
        // An empty map returns before the transaction starts, so the existing rows for the class
        // code are left in place.
        if (configs.isEmpty())
        {
            return true;
        }

        final SqliteHelper helper = this.getDatabase();
        final SQLiteDatabase database = helper.getDatabase();
        final Describable schema = helper.getSchema();

        final com.google.gson.Gson gson = new com.google.gson.Gson();
        SQLiteStatement statement = null;
        helper.startTransaction();
        try
        {
            // Compiled inside the try, so a compile failure still reaches the finally block that
            // ends the transaction.
            statement = this.compileInsert(database);

            // remove all
            new Deleter().delete(
                    helper,
                    this.getTable(),
                    new Condition(AddonConfigTable.AUTHOR_GID, schema.getSequence()),
                    new Condition(AddonConfigTable.CLAZZ_CODE, clazzCode));

            for (Map.Entry<String, AddonDefine> entry : configs.entrySet())
            {
                // Bindings are cleared so each row binds all four placeholders afresh; indexes 1
                // to 4 follow the column order in compileInsert.
                statement.clearBindings();
                statement.bindLong(1, schema.getSequence());
                statement.bindString(2, clazzCode);
                statement.bindString(3, entry.getKey());
                statement.bindString(4, gson.toJson(entry.getValue()));

                final long id = statement.executeInsert();
                // executeInsert returns -1 when the row is not inserted; returning here skips
                // markTransactionSuccessful, so the finally block ends the transaction unmarked.
                if (-1L == id)
                {
                    return false;
                }
            }

            helper.markTransactionSuccessful();
            return true;
        }
        catch (Exception e)
        {
            // Other failures, including a constraint conflict that INSERT OR FAIL raises as an
            // exception, are rethrown wrapped together with the class code.
            throw new DatabaseException("set addon config failed: " + clazzCode, e);
        }
        finally
        {
            helper.endTransaction();
            if (statement != null)
            {
                statement.close();
            }
        }
    }

    private SQLiteStatement compileInsert(@NonNull final SQLiteDatabase database)
    {
        // From the template, the first element of toSql's result fills the column list and the
        // second the VALUES list; the table name is used as it is, without resolution.
        final CharSequence[] sql = new BindableStatement.InsertValues(this.table)
                .addColumn(AddonConfigTable.AUTHOR_GID)
                .addColumn(AddonConfigTable.CLAZZ_CODE)
                .addColumn(AddonConfigTable.ADDON_CODE)
                .addColumn(AddonConfigTable.ADDON_CONFIG)
                .toSql(null);
        final String insert = String.format(
                "INSERT OR FAIL INTO %1$s (%2$s) VALUES (%3$s)",
                this.table.tableName,
                sql[0],
                sql[1]);
        return database.compileStatement(insert);
    }
}
