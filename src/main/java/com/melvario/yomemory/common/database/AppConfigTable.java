/*
 * Defines the app_config table, with four string key columns, a string value and a modify time. A
 * unique key over the four key columns means each combination of groups and keys has at most one
 * row, and AppConfigManager relies on that key to turn a repeated insert into an update.
 */
package com.melvario.yomemory.common.database;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.db.TableDefinition;

/**
 * 表"app_config"ApplicationConfig配置项
 *
 */
public class AppConfigTable extends TableDefinition {
        public static final ColumnDef TYPE_GROUP = new ColumnDef("type_group",
                ColumnType.STRING);

        public static final ColumnDef TYPE_KEY = new ColumnDef("type_key",
                ColumnType.STRING);

        public static final ColumnDef CONFIG_GROUP = new ColumnDef(
                "config_group", ColumnType.STRING);

        public static final ColumnDef CONFIG_KEY = new ColumnDef(
                "config_key", ColumnType.STRING);

        public static final ColumnDef CONFIG_VALUE = new ColumnDef(
                "config_value", ColumnType.STRING);

        public static final ColumnDef MODIFY_TIME = new ColumnDef("modify_time",
                ColumnType.TIME);

        /**
         * Declared after the column constants because the constructor reads them; placed above
         * them, the constructor would see null columns.
         */
        public static final AppConfigTable INSTANCE = new AppConfigTable();

        protected AppConfigTable() {
                super("app_config");
                addColumn(TYPE_GROUP);
                addColumn(TYPE_KEY);
                addColumn(CONFIG_GROUP);
                addColumn(CONFIG_KEY);
                addColumn(CONFIG_VALUE);
                addColumn(MODIFY_TIME);
                // A second insert with the same four values conflicts here, which is what routes
                // setValue's ignored insert into its update path.
                addUniqueKey(TYPE_GROUP, TYPE_KEY, CONFIG_GROUP, CONFIG_KEY);
        }
}
