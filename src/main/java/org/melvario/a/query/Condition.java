/*
 * Describes one column comparison (column, operator and value) that the where-clause builders
 * render into SQL. Column and value are exposed through the read-only Map.Entry interface, so
 * setValue always throws, while the renderers read the package-private fields directly.
 */
package org.melvario.a.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

import org.melvario.db.ColumnDef;

public class Condition implements Map.Entry
{
    //
    // field
    //

    @NonNull
    final ColumnDef column;
    /**
     * The where clauses render a null value as IS NULL, or IS NOT NULL for NOT_EQUAL, instead of
     * using the operator.
     */
    @Nullable
    final Object value;
    @NonNull
    final Operator operator;

    //
    // method
    //

    @Override
    public Object getKey()
    {
        return this.getColumn();
    }

    /**
     * The two-argument form always compares with EQUAL.
     */
    public Condition(@NonNull ColumnDef column, @Nullable Object value)
    {
        this(column, Operator.EQUAL, value);
    }

    public Condition(@NonNull ColumnDef column, @NonNull Operator operator, @Nullable Object value)
    {
        this.column = column;
        this.value = value;
        this.operator = operator;
    }

    public final ColumnDef getColumn()
    {
        return this.column;
    }

    @Override
    @Nullable
    public final Object getValue()
    {
        return this.value;
    }

    @Override
    public final Object setValue(Object value)
    {
        throw new UnsupportedOperationException("readonly");
    }
}
