/*
 * Renders a list of column filters into a WHERE fragment in which every column is qualified by its
 * own table, so one clause can compare columns from several tables. Filters accumulate through
 * addFilters and are joined with AND in the order added. toSql can leave out the WHERE keyword so
 * the result can follow other conditions.
 */
package org.melvario.a.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.melvario.db.DatabaseManager;
import org.melvario.db.SqlUtils;
import org.melvario.model.Pair;
import org.melvario.util.CollectionUtils;

public class ColumnWhereClause extends Criteria
{
    //
    // field
    //

    private List<ColumnCondition> filters = new ArrayList<>();

    //
    // public method
    //

    public ColumnWhereClause addFilters(@NonNull ColumnCondition... columnFilters)
    {
        CollectionUtils.addArrayItems(this.filters, columnFilters);
        return this;
    }

    @Override
    public String toSql(@Nullable DatabaseManager database, boolean includeWhere)
    {
        final StringBuilder where = new StringBuilder();
        final int c = this.filters.size();
        // With no filters the result is an empty string even when includeWhere is true, so callers
        // can append it unconditionally.
        if (c > 0)
        {
            if (includeWhere)
            {
                where.append(" WHERE ");
            }
            for (int i = 0; i < c; i++)
            {
                final ColumnCondition column = this.filters.get(i);
                if (i > 0)
                {
                    where.append(" AND ");
                }
                // The table used to resolve each column comes from that filter, so filters on
                // tables a and b render as (a.x=…) AND (b.y=…) in one clause.
                final Pair<DatabaseManager, String> databaseAndTable = (database == null) ? null : new Pair<DatabaseManager, String>(
                        database,
                        column.table.tableName);
                where.append("(").append(SqlUtils.resolveTableName(database, column.table)).append('.')
                        .append(SqlUtils.resolveColumnName(databaseAndTable, column.column));
                // A null value renders IS NOT NULL for a not-equal operator and IS NULL for any other.
                if (column.value == null)
                {
                    where.append(Operator.NOT_EQUAL == column.operator ? " IS NOT NULL" : " IS NULL");
                }
                else
                {
                    where.append(column.operator.operator).append(SqlUtils.quoteValue(column.value));
                }
                where.append(")");
            }
        }

        return where.toString();
    }
}
