/*
 * Renders an optionally negated EXISTS (SELECT 1 FROM table WHERE ...) predicate, which
 * TableSelect can take as an extra condition. Equality conditions go into a WhereClause bound to
 * the subquery's table, and joins add column-equality terms that tie that table to others. build
 * writes the WHERE keyword itself, then the conditions, then one AND-joined term for each join
 * column pair.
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
import org.melvario.model.Pair;

public class ExistsQuery extends Statement {
    private boolean positive = true;
    @NonNull
    private List<Join> joins = new ArrayList<>();
    @NonNull
    private TableDefinition table;

    @NonNull
    private final WhereClause where;

    public ExistsQuery(@NonNull TableDefinition table) {
        this.table = table;
        where = new WhereClause(table);
    }

    /**
     * True when there are neither conditions nor joins; build then yields a bare EXISTS over the
     * whole table.
     */
    public boolean isEmpty() {
        return this.where.isEmpty() && this.joins.isEmpty();
    }

    public ExistsQuery setPositive(@NonNull boolean positive) {
        this.positive = positive;
        return this;
    }

    public ExistsQuery whereEquals(@NonNull ColumnDef column, @Nullable Object value) {
        this.where.addConditions(new Condition(column, value));
        return this;
    }

    public ExistsQuery addJoin(@NonNull TableDefinition leftTable, @NonNull ColumnDef leftColumn,
                               @NonNull TableDefinition rightTable, @NonNull ColumnDef rightColumn) {
        this.joins.add(new Join(leftTable, leftColumn, rightTable, rightColumn));
        return this;
    }

    @Override
    public String build(@Nullable DatabaseManager database) {
        boolean hasCondition = !where.isEmpty();
        StringBuilder sql = new StringBuilder();
        // setPositive(false) negates the test with a NOT prefix.
        if (!positive) {
            sql.append(" NOT ");
        }
        sql.append(" EXISTS (").append("SELECT 1 FROM ").append(SqlUtils.resolveTableName(database, table));

        // WHERE is written once here when conditions or joins exist, so the where clause is
        // rendered with topAlias false.
        if (hasCondition || !joins.isEmpty()) {
            sql.append(" WHERE ");
        }

        if (hasCondition) {
            sql.append(where.toSql(database, false));
        }

        // needsAnd starts true only if conditions were written, and from then on every join pair
        // is prefixed with AND. One condition and one pair give "<conditions> AND (L.a=R.b)".
        boolean needsAnd = hasCondition;
        for (Join join : joins) {
            for (int n = 0; n < join.columnPairs.length; n++) {
                Join.ColumnPair pair = join.columnPairs[n];
                if (needsAnd) {
                    sql.append(" AND ");
                }
                needsAnd = true;
                // Each column is resolved against its own table's name: pair.left with leftTable
                // and pair.right with rightTable. With no database both resolvers are null.
                Pair<DatabaseManager, String> rightResolver = database == null ? null : new Pair<>(database, join.leftTable.tableName);
                Pair<DatabaseManager, String> leftResolver = database == null ? null : new Pair<>(database, join.rightTable.tableName);

                sql.append('(').append(SqlUtils.resolveTableName(database, join.leftTable)).append('.')
                        .append(SqlUtils.resolveColumnName(rightResolver, pair.left)).append('=')
                        .append(SqlUtils.resolveTableName(database, join.rightTable)).append('.')
                        .append(SqlUtils.resolveColumnName(leftResolver, pair.right)).append(')');
            }
        }
        sql.append(")");

        return sql.toString();
    }
}
