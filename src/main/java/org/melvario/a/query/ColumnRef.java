/*
 * Names a column of a specific table, with an optional alias, for select lists and sort keys.
 */
package org.melvario.a.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.db.TableDefinition;

public class ColumnRef {
    /**
     * Column named "*"; the table-only constructor uses it to select every column of that table.
     */
    public static final ColumnDef ALL_COLUMNS = new ColumnDef("*", ColumnType.STRING);

    @NonNull
    final TableDefinition table;

    @NonNull
    final ColumnDef column;

    @Nullable
    protected final String alias;

    public ColumnRef(@NonNull TableDefinition table) {
        this(table, ALL_COLUMNS, null);
    }

    public ColumnRef(@NonNull TableDefinition table, @NonNull ColumnDef column) {
        this(table, column, null);
    }

    public ColumnRef(@NonNull TableDefinition table, @NonNull ColumnDef column, @Nullable String alias) {
        this.table = table;
        this.column = column;
        this.alias = alias;
    }
}
