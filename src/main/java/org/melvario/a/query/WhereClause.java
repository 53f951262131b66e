/*
 * Renders a WHERE fragment for one table from a list of conditions plus an optional EXISTS
 * subquery. Conditions are joined with AND in insertion order and each is wrapped in parentheses;
 * the subquery, when present and non-empty, comes after them. toSql pairs the database with the
 * table name to resolve column names and delegates to render, which code in this package can also
 * call with a pair it already holds.
 */
package org.melvario.a.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.melvario.db.ColumnDef;
import org.melvario.db.DatabaseManager;
import org.melvario.db.SqlUtils;
import org.melvario.db.TableDefinition;
import org.melvario.model.Pair;
import org.melvario.util.CollectionUtils;

public class WhereClause extends Criteria
{
    //
    // field
    //

    @NonNull
    private final String table;
    private List<Condition> conditions = new ArrayList<>();
    /**
     * Optional subquery; an empty one counts as absent both in isEmpty and in render.
     */
    private ExistsQuery extraCondition = null;

    //
    // constructor
    //

    public WhereClause(@NonNull final String table)
    {
        this.table = table;
    }

    public WhereClause(@NonNull final TableDefinition tableDef)
    {
        this.table = tableDef.tableName;
    }

    //
    // public method
    //

    public boolean isEmpty()
    {
        // Must agree with hasCondition in render, since SelectStatement checks isEmpty to decide
        // whether to append the clause at all.
        return this.conditions.isEmpty() && (extraCondition == null || extraCondition.isEmpty());
    }

    /**
     * Both overloads append, so conditions added earlier are kept.
     */
    public WhereClause addConditions(@NonNull Collection<Condition> conditions)
    {
        CollectionUtils.addCollectionItems(this.conditions, conditions);
        return this;
    }

    public WhereClause addConditions(@NonNull Condition... conditions)
    {
        CollectionUtils.addArrayItems(this.conditions, conditions);
        return this;
    }

    public WhereClause addEquals(@NonNull ColumnDef column, @Nullable Object value)
    {
        this.conditions.add(new Condition(column, value));
        return this;
    }

    public WhereClause addCondition(@NonNull ColumnDef column, @NonNull Operator operator, @Nullable Object value)
    {
        this.conditions.add(new Condition(column, operator, value));
        return this;
    }

    public WhereClause setExtraCondition(@NonNull ExistsQuery conditionQuery)
    {
        this.extraCondition = conditionQuery;
        return this;
    }

    @Override
    public String toSql(@Nullable DatabaseManager database, boolean includeWhere)
    {
        final Pair<DatabaseManager, String> databaseAndTable = (database == null) ? null : new Pair<DatabaseManager, String>(
                database,
                this.table);
        return render(databaseAndTable, includeWhere).toString();
    }

    CharSequence render(@Nullable final Pair<DatabaseManager, String> databaseAndTable, boolean includeWhere)
    {
        final StringBuilder where = new StringBuilder();
        final int c = this.conditions.size();
        final boolean hasCondition = (extraCondition != null && !extraCondition.isEmpty()) || (c > 0);
        if (hasCondition)
        {
            if (includeWhere)
            {
                where.append(" WHERE ");
            }
            // Example: a EQUAL 1 and b EQUAL null plus a non-empty subquery render as " WHERE
            // (a=…) AND (b IS NULL) AND " followed by the subquery's SQL, with column names
            // written without a table prefix.
            for (int i = 0; i < c; i++)
            {
                final Condition item = this.conditions.get(i);
                if (i > 0)
                {
                    where.append(" AND ");
                }
                where.append("(").append(SqlUtils.resolveColumnName(databaseAndTable, item.column));
                // A null value renders IS NOT NULL for a not-equal operator and IS NULL for any other,
                // since a comparison with NULL never matches in SQL.
                if (item.value == null)
                {
                    where.append(Operator.NOT_EQUAL == item.operator ? " IS NOT NULL" : " IS NULL");
                }
                else
                {
                    where.append(item.operator.operator).append(SqlUtils.quoteValue(item.value));
                }
                where.append(")");
            }

            if (extraCondition != null && !extraCondition.isEmpty())
            {
                // The AND is needed only between conditions and the subquery; on its own, the
                // subquery follows WHERE directly.
                if (c > 0)
                {
                    where.append(" AND ");
                }
                where.append(extraCondition.build(databaseAndTable == null ? null : databaseAndTable.getFirst()));
            }
        }

        // An empty builder comes back when there is nothing to render, even with includeWhere set.
        return where;
    }
}
