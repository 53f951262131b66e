/*
 * A Condition that also records which table its column belongs to, for queries spanning several
 * tables; without an explicit operator it compares with EQUAL.
 */
package org.melvario.a.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.db.ColumnDef;
import org.melvario.db.TableDefinition;

public class ColumnCondition extends Condition {
    @NonNull
    final TableDefinition table;

    ColumnCondition(@NonNull TableDefinition table, @NonNull ColumnDef column, @Nullable Object value) {
        this(table, column, value, Operator.EQUAL);
    }

    ColumnCondition(@NonNull TableDefinition table, @NonNull ColumnDef column, @Nullable Object value, @NonNull Operator operator) {
        super(column, operator, value);
        this.table = table;
    }
}
