/*
 * Describes one join between two tables as a join type plus one or more column pairs whose values
 * must be equal. Query builders read its fields directly. The SELECT builder writes the type name
 * before JOIN and each pair as (left.col=right.col), joined by AND. The exists builder turns each
 * pair into a WHERE term.
 */
package org.melvario.a.query;

import android.support.annotation.NonNull;

import org.melvario.db.ColumnDef;
import org.melvario.db.TableDefinition;
import org.melvario.model.Pair;

public class Join {
    final JoinType type;

    @NonNull
    final TableDefinition leftTable;

    @NonNull
    final TableDefinition rightTable;

    @NonNull
    final ColumnPair[] columnPairs;

    /**
     * Shorthand for an INNER join on a single column pair.
     */
    Join(@NonNull TableDefinition leftTable, @NonNull ColumnDef leftColumn,
         @NonNull TableDefinition rightTable, @NonNull ColumnDef rightColumn) {
        this(JoinType.INNER, leftTable, rightTable, new ColumnPair[]{new ColumnPair(leftColumn, rightColumn)});
    }

    Join(@NonNull JoinType type, @NonNull TableDefinition leftTable,
         @NonNull TableDefinition rightTable, @NonNull Pair<ColumnDef, ColumnDef>[] columnPair) {
        this.type = type;
        this.leftTable = leftTable;
        this.rightTable = rightTable;
        // Converts each Pair into a ColumnPair; the first element is the left-table column and the
        // second is the right-table column.
        this.columnPairs = new ColumnPair[columnPair.length];
        for (int n = 0; n < columnPair.length; n++) {
            this.columnPairs[n] = new ColumnPair(columnPair[n]);
        }
    }

    Join(@NonNull JoinType type, @NonNull TableDefinition leftTable,
         @NonNull TableDefinition rightTable, @NonNull ColumnPair[] columnPairs) {
        this.type = type;
        this.leftTable = leftTable;
        this.rightTable = rightTable;
        // Stores the passed array as is.
        this.columnPairs = columnPairs;
    }

    public static class ColumnPair {
        @NonNull
        final ColumnDef left;

        @NonNull
        final ColumnDef right;

        public ColumnPair(@NonNull ColumnDef left, @NonNull ColumnDef right) {
            this.left = left;
            this.right = right;
        }

        public ColumnPair(Pair<ColumnDef, ColumnDef> pair) {
            this.left = pair.getFirst();
            this.right = pair.getSecond();
        }
    }

    /**
     * SelectQuery writes the constant's name directly before JOIN.
     */
    public enum JoinType {
        INNER, OUTER
    }
}
