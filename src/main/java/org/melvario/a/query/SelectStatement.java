/*
 * Builds a single-table SELECT whose projection is one target: a column, an Alias or a number
 * written as a literal. The WHERE clause is created with the same table name and is filled in
 * through getWhere before build. build writes the target through appendTo and leaves out WHERE
 * when the clause has nothing to render.
 */
package org.melvario.a.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.db.ColumnDef;
import org.melvario.db.DatabaseManager;
import org.melvario.db.SqlUtils;
import org.melvario.db.TableDefinition;

public class SelectStatement extends QueryContextBase
{

    //
    // field
    //

    @NonNull
    private final String tableName;
    @NonNull
    private final WhereClause where;
    /**
     * Holds whichever setTarget call came last; it stays null until one is called, and build
     * requires it.
     */
    private Object target;

    //
    // constructor
    //

    public SelectStatement(@NonNull TableDefinition table)
    {
        this.tableName = table.tableName;
        this.where = new WhereClause(this.tableName);
    }

    //
    // public method
    //

    public SelectStatement setTarget(@NonNull Number id)
    {
        this.target = id;
        return this;
    }

    public SelectStatement setTarget(@NonNull Alias column)
    {
        this.target = column;
        return this;
    }

    public SelectStatement setTarget(@NonNull ColumnDef column)
    {
        this.target = column;
        return this;
    }

    public WhereClause getWhere()
    {
        return this.where;
    }

    @Override
    @NonNull
    public String build(@Nullable DatabaseManager database)
    {

        final StringBuilder buf = new StringBuilder();

        buf.append("SELECT ");
        if (this.target == null)
        {
            // Fails instead of emitting a SELECT with no projection; the partly built buffer is
            // discarded.
            throw new IllegalStateException("query target is not assign");
        }
        appendTo(buf, database, this.tableName, this.target);

        buf.append(" FROM ").append(SqlUtils.resolveTableName(database, this.tableName));

        if (!this.where.isEmpty())
        {
            buf.append(this.where.toSql(database, true));
        }

        return buf.toString();
    }
}
