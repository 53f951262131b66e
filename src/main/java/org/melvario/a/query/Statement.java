/*
 * Base for SQL statement builders: subclasses produce their text through build, and sql builds
 * with no database. appendTo writes one projection item, choosing how to render it from the
 * runtime type of the target.
 */
package org.melvario.a.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.db.ColumnDef;
import org.melvario.db.DatabaseManager;
import org.melvario.db.SqlUtils;
import org.melvario.model.Pair;
import org.melvario.util.ObjectUtils;

public abstract class Statement
{
    @Deprecated
    @NonNull
    public final String sql()
    {
        // Builds with a null database, the same path the builders take when no DatabaseManager is
        // supplied.
        return build(null);
    }

    @NonNull
    public abstract String build(@Nullable DatabaseManager database);

    void appendTo(
            StringBuilder buf,
            DatabaseManager database,
            String defTableName,
            Object target)
    {
        // Type checks run in this order: ColumnDef, then ColumnRef, then Alias; anything else,
        // such as a Number target, is written through SqlUtils.quoteValue as a literal.
        if (ColumnDef.class.isInstance(target))
        {
            final ColumnDef column = (ColumnDef) target;
            // A plain column target is resolved against defTableName and is written without a
            // table prefix.
            final Pair<DatabaseManager, String> localDatabaseAndTable = (database == null) ? null : new Pair<DatabaseManager, String>(database, defTableName);
            buf.append(SqlUtils.resolveColumnName(localDatabaseAndTable, column));
        }
        else if (ColumnRef.class.isInstance(target))
        {
            final ColumnRef ref = (ColumnRef) target;
            // The ALL_COLUMNS marker is matched by identity and renders as table.*, with no alias
            // applied.
            if (ColumnRef.ALL_COLUMNS == ref.column)
            {
                buf.append(SqlUtils.resolveTableName(database, ref.table));
                buf.append(".*");
            }
            else
            {
                buf.append(SqlUtils.resolveTableName(database, ref.table));
                buf.append('.').append(SqlUtils.resolveColumnName(database, ref.table, ref.column));
                if (!ObjectUtils.isEmpty(ref.alias))
                {
                    buf.append(" AS ").append(ref.alias);
                }
            }
        }
        else if (Alias.class.isInstance(target))
        {
            final Alias alias = (Alias) target;
            buf.append(alias.name);
            if (!ObjectUtils.isEmpty(alias.alias))
            {
                buf.append(" AS ").append(alias.alias);
            }
        }
        else
        {
            buf.append(SqlUtils.quoteValue(target));
        }
    }
}
