/*
 * Stores and reads configuration values in the app_config table, where each value is addressed by
 * four strings: type group, type key, config group and config key. getValue selects config_value
 * by those four columns and falls back to the caller's default when any exception is thrown.
 * setValue first tries an insert that is ignored on conflict with the table's four-column unique
 * key. Only when that insert gives a negative result does it update the matching row's value and
 * modify time.
 */
package com.melvario.yomemory.common.database;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.db.TableManager;
import org.melvario.a.query.Condition;
import org.melvario.a.query.SelectStatement;
import org.melvario.g.time.TimeUtil;

/**
 * {@link AppConfigTable}管理
 *
 */
public class AppConfigManager extends TableManager<AppConfigTable> {
    /**
     * Binds the manager to the single shared AppConfigTable definition, so every statement built
     * here targets that table.
     */
    public AppConfigManager() {
        super(AppConfigTable.INSTANCE);
    }

    /**
     * 读取配置项的值
     *
     * @return 配置的值(error: defaultValue)
     */
    @Nullable
    public <V> V getValue(final @NonNull String typeGroup, final @NonNull String typeKey,
            final @NonNull String groupName, final @NonNull String keyName,
            final @Nullable V defaultValue) {
        // Any exception thrown while building or running the query is swallowed and yields
        // defaultValue instead of propagating to the caller.
        try {
            final SelectStatement statement = new SelectStatement(table)
                    .setTarget(AppConfigTable.CONFIG_VALUE);
            statement.getWhere().addEquals(AppConfigTable.TYPE_GROUP, typeGroup)
                    .addEquals(AppConfigTable.TYPE_KEY, typeKey)
                    .addEquals(AppConfigTable.CONFIG_GROUP, groupName)
                    .addEquals(AppConfigTable.CONFIG_KEY, keyName);

            // The value column is always read as a string type, and defaultValue is handed to
            // queryValue as well as serving as the catch fallback.
            return getDatabase().queryValue(ColumnType.STRING, statement, defaultValue);
        } catch (final Exception e) {
            return defaultValue;
        }
    }

    /* == table operation == */

    @NonNull
    public <V> void setValue(final @NonNull String typeGroup,
            final @NonNull String typeKey, final @NonNull String groupName,
            final @NonNull String keyName, final @NonNull V value) {

        // Stays false unless the insert below succeeds, and that decides whether the update branch
        // runs.
        boolean success = false;

        /* try to insert as new record */
        final Map<ColumnDef, Object> values = new HashMap<>();
        values.put(AppConfigTable.TYPE_GROUP, typeGroup);
        values.put(AppConfigTable.TYPE_KEY, typeKey);
        values.put(AppConfigTable.CONFIG_GROUP, groupName);
        values.put(AppConfigTable.CONFIG_KEY, keyName);
        // The value is stored as its String.valueOf text, e.g. Integer 5 becomes "5", which is the
        // form getValue reads back.
        values.put(AppConfigTable.CONFIG_VALUE, String.valueOf(value));
        values.put(AppConfigTable.MODIFY_TIME, TimeUtil.now());
        // With CONFLICT_IGNORE, a row already holding the same four keys does not raise an error;
        // a result of zero or more counts as a new row, and a negative one sends control to the
        // update.
        if(new Inserter().insert(getDatabase(), table, values, SQLiteDatabase.CONFLICT_IGNORE) >= 0) {
            success = true;
        }

        /* try to update existed record */
        if(!success) {
            // Clearing the map makes the update rewrite only value and modify time, leaving the
            // four key columns alone; the conditions select the row by those same four keys.
            values.clear();
            values.put(AppConfigTable.CONFIG_VALUE, String.valueOf(value));
            values.put(AppConfigTable.MODIFY_TIME, TimeUtil.now());
            new Updater().update(getDatabase(), table, values, SQLiteDatabase.CONFLICT_IGNORE,
                    new Condition(AppConfigTable.TYPE_GROUP, typeGroup),
                    new Condition(AppConfigTable.TYPE_KEY, typeKey),
                    new Condition(AppConfigTable.CONFIG_GROUP, groupName),
                    new Condition(AppConfigTable.CONFIG_KEY, keyName));
        }
    }
}
