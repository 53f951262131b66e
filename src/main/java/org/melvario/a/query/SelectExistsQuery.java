/*
 * Builds a query that returns one row with obj_exists = 1 when the table has a row matching the
 * added conditions, and no row otherwise. Conditions are collected in a list and handed to a new
 * WhereClause for the table on each build.
 */
package org.melvario.a.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.melvario.db.ColumnDef;
import org.melvario.db.DatabaseManager;
import org.melvario.db.SqlUtils;
import org.melvario.db.TableDefinition;
import org.melvario.util.CollectionUtils;

/**
 * SELECT 1 as obj_exists WHERE EXISTS (SELECT 1 FROM t1 WHERE t1.a = 1)
 */
public class SelectExistsQuery extends Statement {
    @NonNull
    private List<Condition> conditions;
    @NonNull
    private TableDefinition table;

    public SelectExistsQuery(@NonNull TableDefinition table) {
        this.conditions = new ArrayList<>();
        this.table = table;
    }

    public SelectExistsQuery where(@NonNull Condition... conditions) {
        CollectionUtils.addArrayItems(this.conditions, conditions);
        return this;
    }

    public SelectExistsQuery whereEquals(@NonNull ColumnDef column, @Nullable Object value) {
        conditions.add(new Condition(column, value));
        return this;
    }

    @NonNull
    @Override
    public String build(@Nullable DatabaseManager database) {

        StringBuilder sql = new StringBuilder();
        // Wrapping the inner SELECT in EXISTS lets the outer query need no FROM. With no
        // conditions it matches any row, so the result reports whether the table has any rows.
        sql.append("SELECT 1 as obj_exists WHERE EXISTS (SELECT 1 FROM ")
                .append(SqlUtils.resolveTableName(database, table));

        if (!conditions.isEmpty()) {
            sql.append(new WhereClause(table).addConditions(conditions).toSql(database, true));
        }
        sql.append(")");

        return sql.toString();
    }
}
