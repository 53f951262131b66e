/*
 * Builds an UPDATE for one table from column assignments and comparison conditions. setTable must
 * be called before build. Assignments form the SET list, and conditions are rendered through a
 * WhereClause created for the same table and joined with AND.
 */
package org.melvario.a.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.ColumnDef;
import org.melvario.db.DatabaseManager;
import org.melvario.db.SqlUtils;
import org.melvario.db.TableDefinition;
import org.melvario.model.Pair;

public class UpdateStatement extends Statement
{
    //
    // field
    //

    @NonNull
    private final Map<ColumnDef, Object> values = new HashMap<>();

    private TableDefinition table;
    @NonNull
    private List<Condition> conditions = new ArrayList<>();

    //
    // public method
    //

    public UpdateStatement setTable(@NonNull TableDefinition table)
    {
        this.table = table;
        return this;
    }

    /**
     * Values are kept in a HashMap keyed by column, so setting a column twice keeps only the last
     * value, and the SET order need not follow the order of these calls.
     */
    public UpdateStatement setValue(@NonNull ColumnDef column, @Nullable Object value)
    {
        this.values.put(column, value);
        return this;
    }

    public UpdateStatement addCondition(@NonNull Condition condition)
    {
        this.conditions.add(condition);
        return this;
    }

    public UpdateStatement whereEquals(@NonNull ColumnDef column, @Nullable Object value)
    {
        return this.addCondition(new Condition(column, value));
    }

    @Override
    @NonNull
    public String build(@Nullable DatabaseManager database)
    {
        // Null when no database is given; otherwise the SET columns are resolved against this
        // table.
        final Pair<DatabaseManager, String> databaseAndTable = (database == null) ? null : new Pair<DatabaseManager, String>(
                database,
                this.table.tableName);

        final StringBuilder buf = new StringBuilder();
        buf.append("UPDATE ").append(SqlUtils.resolveTableName(database, this.table)).append(" SET ");

        if (this.values.size() > 0)
        {
            for (Map.Entry<ColumnDef, Object> f : this.values.entrySet())
            {
                final ColumnDef column = f.getKey();
                final Object value = f.getValue();
                buf.append(SqlUtils.resolveColumnName(databaseAndTable, column)).append('=').append(SqlUtils.quoteValue(value))
                        .append(',');
            }
            // Drops the comma after the last assignment, so "name=…,age=…," becomes
            // "name=…,age=…".
            buf.deleteCharAt(buf.length() - 1);
        }

        // WHERE is appended only when conditions exist; without one, the UPDATE applies to every
        // row of the table.
        if (!this.conditions.isEmpty())
        {
            final WhereClause where = new WhereClause(this.table);
            where.addConditions(this.conditions);
            buf.append(where.toSql(database, true));
        }

        return buf.toString();
    }
}
