/*
 * Builds SELECT statements in two forms that share a select list. SelectQuery spans several
 * tables: the first join's left table is the FROM table, every join adds a JOIN ... ON clause, and
 * filters and sort keys name their table explicitly. TableSelect reads from one table by name and
 * adds DISTINCT, table-relative conditions, an optional EXISTS predicate, ordering, LIMIT and
 * OFFSET. Each builder method records state and returns this for chaining. build renders
 * everything in SQL clause order and can run again after more calls.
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
import org.melvario.util.CollectionUtils;

public abstract class SelectBase extends QueryContextBase {
    /**
     * Select-list items of mixed kinds: strings, numbers, Alias values, ColumnRef or ColumnDef
     * objects. appendTo renders each one in order, and an empty list renders as *.
     */
    List<Object> columns = new ArrayList<>();

    public SelectBase appendColumn(@NonNull String column) {
        columns.add(column);
        return this;
    }

    public SelectBase appendNumber(@NonNull Number number) {
        columns.add(number);
        return this;
    }

    public SelectBase appendRaw(@NonNull Alias literal) {
        columns.add(literal);
        return this;
    }

    /**
     * Multi-table SELECT; at least one join is required, because the FROM table comes from the
     * first join.
     */
    public static class SelectQuery extends SelectBase {
        private List<Join> joins;
        private List<OrderColumn> orders;
        private ColumnWhereClause where;

        public SelectQuery() {
            joins = new ArrayList<>();
            orders = new ArrayList<>();
            where = new ColumnWhereClause();
        }

        /**
         * The table-only form adds a ColumnRef carrying the "*" all-columns marker for that table.
         */
        public SelectQuery appendColumn(@NonNull TableDefinition table) {
            columns.add(new ColumnRef(table));
            return this;
        }

        public SelectQuery appendColumn(@NonNull TableDefinition table, @NonNull ColumnDef column) {
            columns.add(new ColumnRef(table, column));
            return this;
        }

        /**
         * Overridden only to narrow the return type for chaining; the cast holds because the
         * superclass method returns this.
         */
        @Override
        public SelectQuery appendColumn(@NonNull String column) {
            return (SelectQuery) super.appendColumn(column);
        }

        @Override
        public SelectQuery appendNumber(@NonNull Number column) {
            return (SelectQuery) super.appendNumber(column);
        }

        @Override
        public SelectQuery appendRaw(@NonNull Alias literal) {
            return (SelectQuery) super.appendRaw(literal);
        }

        public SelectQuery join(@NonNull TableDefinition leftTable, @NonNull ColumnDef leftColumn,
                                @NonNull TableDefinition rightTable, @NonNull ColumnDef rightColumn) {
            this.joins.add(new Join(leftTable, leftColumn, rightTable, rightColumn));
            return this;
        }

        /**
         * Joins on several column pairs at once; each pair becomes one AND-ed equality in the ON
         * clause.
         */
        public SelectQuery joinOn(@NonNull TableDefinition leftTable, @NonNull TableDefinition rightTable,
                                  @NonNull Pair<ColumnDef, ColumnDef>[] pairs) {
            this.joins.add(new Join(Join.JoinType.INNER, leftTable, rightTable, pairs));
            return this;
        }

        /**
         * Each condition records its table along with the column, and all filters go into the one
         * ColumnWhereClause.
         */
        public SelectQuery whereEquals(@NonNull TableDefinition table, @NonNull ColumnDef column, @Nullable Object value) {
            where.addFilters(new ColumnCondition(table, column, value));
            return this;
        }

        public SelectQuery whereCompare(@NonNull TableDefinition table, @NonNull ColumnDef column, @Nullable Object value, @NonNull Operator operator) {
            where.addFilters(new ColumnCondition(table, column, value, operator));
            return this;
        }

        /**
         * Same as the overload above, with operator and value swapped.
         */
        public SelectQuery whereCompare(@NonNull TableDefinition table, @NonNull ColumnDef column, @NonNull Operator operator, @Nullable Object value) {
            where.addFilters(new ColumnCondition(table, column, value, operator));
            return this;
        }

        /**
         * Each call adds an ascending sort key after any earlier ones.
         */
        public SelectQuery orderBy(@NonNull TableDefinition table, @NonNull ColumnDef column) {
            this.orders.add(new OrderColumn(table, column, false));
            return this;
        }

        @Override
        @NonNull
        public String build(@Nullable DatabaseManager database) {
            // With no join there is no table to select from, so build fails before writing
            // anything.
            if (joins.isEmpty()) {
                throw new IllegalArgumentException("table not assign");
            }

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            if (columns.isEmpty()) {
                sql.append("*");
            } else {
                for (int i = 0, size = columns.size(); i < size; i++) {
                    if (i > 0) {
                        sql.append(',');
                    }
                    // No default table is passed here, unlike TableSelect, which passes its own
                    // table name.
                    appendTo(sql, database, null, columns.get(i));
                }
            }

            // FROM names the first join's left table, and each join then adds its right table.
            // join(A, A.id, B, B.aId) gives "SELECT * FROM A  INNER JOIN B ON (A.id=B.aId)", with
            // the names resolved.
            sql.append(" FROM ").append(SqlUtils.resolveTableName(database, joins.get(0).leftTable)).append(' ');
            for (Join join : joins) {
                sql.append(' ').append(join.type).append(" JOIN ")
                        .append(SqlUtils.resolveTableName(database, join.rightTable)).append(" ON ");

                for (int n = 0; n < join.columnPairs.length; n++) {
                    Join.ColumnPair pair = join.columnPairs[n];
                    if (n > 0) {
                        sql.append(" AND ");
                    }
                    // Each column name is resolved against its own table's name; without a
                    // database both resolvers are null.
                    Pair<DatabaseManager, String> leftResolver = database == null ? null : new Pair<>(database, join.leftTable.tableName);
                    Pair<DatabaseManager, String> rightResolver = database == null ? null : new Pair<>(database, join.rightTable.tableName);

                    sql.append('(').append(SqlUtils.resolveTableName(database, join.leftTable)).append('.')
                            .append(SqlUtils.resolveColumnName(leftResolver, pair.left)).append('=')
                            .append(SqlUtils.resolveTableName(database, join.rightTable)).append('.')
                            .append(SqlUtils.resolveColumnName(rightResolver, pair.right)).append(')');
                }
            }

            // The where clause is appended as built, with no separator added here.
            sql.append(where.build(database));
            // Sort keys are qualified with their table, so the same column name in two joined
            // tables stays unambiguous; later keys follow after commas.
            if (!orders.isEmpty()) {
                OrderColumn order = orders.get(0);
                Pair<DatabaseManager, String> resolver = database == null ? null : new Pair<>(database, order.table.tableName);
                sql.append(" ORDER BY ").append(SqlUtils.resolveTableName(database, order.table)).append('.')
                        .append(SqlUtils.resolveColumnName(resolver, order.column))
                        .append(order.descending ? " DESC" : "");

                for (int i = 1, size = orders.size(); i < size; i++) {
                    order = orders.get(i);
                    resolver = database == null ? null : new Pair<>(database, order.table.tableName);
                    sql.append(',').append(SqlUtils.resolveTableName(database, order.table)).append('.')
                            .append(SqlUtils.resolveColumnName(resolver, order.column))
                            .append(order.descending ? " DESC" : "");
                }
            }

            return sql.toString();
        }

        /**
         * Sort key: a ColumnRef with a direction flag.
         */
        private static class OrderColumn extends ColumnRef {
            private final boolean descending;

            private OrderColumn(@NonNull TableDefinition table, @NonNull ColumnDef column, boolean descending) {
                super(table, column, null);
                this.descending = descending;
            }
        }
    }

    /**
     * Single-table SELECT identified by table name; conditions are applied relative to that table.
     */
    public static class TableSelect extends SelectBase {
        @NonNull
        public final String table;

        @NonNull
        private final WhereClause where;

        private List<Pair<ColumnDef, Boolean>> orders;
        private boolean distinct;

        private int offset;
        private int limit;

        public TableSelect(@NonNull String table) {
            this.orders = new ArrayList<>();
            this.distinct = false;

            this.table = table;
            // The where clause is tied to the same table name that appears after FROM.
            this.where = new WhereClause(this.table);
        }

        public TableSelect(@NonNull TableDefinition table) {
            this.orders = new ArrayList<>();
            this.distinct = false;

            this.table = table.tableName;
            this.where = new WhereClause(this.table);
        }

        public TableSelect distinct() {
            this.distinct = true;
            return this;
        }

        @Override
        public TableSelect appendColumn(@NonNull String column) {
            return (TableSelect) super.appendColumn(column);
        }

        @Override
        public TableSelect appendNumber(@NonNull Number column) {
            return (TableSelect) super.appendNumber(column);
        }

        @Override
        public TableSelect appendRaw(@NonNull Alias literal) {
            return (TableSelect) super.appendRaw(literal);
        }

        /**
         * Adds ColumnDef items to the select list; they are rendered relative to this table.
         */
        public TableSelect addColumns(@NonNull ColumnDef... columnDefs) {
            CollectionUtils.addArrayItems(columns, columnDefs);
            return this;
        }

        /**
         * Hands the EXISTS predicate to the where clause as its extra condition.
         */
        public TableSelect where(@NonNull ExistsQuery existsQuery) {
            where.setExtraCondition(existsQuery);
            return this;
        }

        /**
         * Convenience wrappers that build a Condition and pass it to where(Condition...).
         */
        public TableSelect whereEquals(@NonNull ColumnDef column, @Nullable Object value) {
            return this.where(new Condition(column, value));
        }

        public TableSelect whereCompare(@NonNull ColumnDef column, @Nullable Object value, @NonNull Operator operator) {
            return this.where(new Condition(column, operator, value));
        }

        public TableSelect whereCompare(@NonNull ColumnDef column, @NonNull Operator operator, @Nullable Object value) {
            return this.where(new Condition(column, operator, value));
        }

        public TableSelect where(@NonNull Condition... conditions) {
            where.addConditions(conditions);
            return this;
        }

        public TableSelect orderBy(@NonNull ColumnDef column) {
            orders.add(new Pair<>(column, false));
            return this;
        }

        public TableSelect orderBy(@NonNull ColumnDef column, boolean descending) {
            orders.add(new Pair<>(column, descending));
            return this;
        }

        public TableSelect setOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public TableSelect setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        @Override
        @NonNull
        public String build(@Nullable DatabaseManager database) {
            StringBuilder resultBuilder = new StringBuilder();

            resultBuilder.append("SELECT ");
            // DISTINCT removes duplicate result rows.
            if (distinct) {
                resultBuilder.append(" DISTINCT ");
            }

            if (columns.isEmpty()) {
                resultBuilder.append("*");
            } else {
                appendTo(resultBuilder, database, table, columns.get(0));
                for (int i = 1, size = columns.size(); i < size; i++) {
                    resultBuilder.append(',');
                    appendTo(resultBuilder, database, table, columns.get(i));
                }
            }
            resultBuilder.append(" FROM ").append(SqlUtils.resolveTableName(database, table));

            // Only a non-empty where clause is rendered, and it is rendered with topAlias true.
            if (!where.isEmpty()) {
                resultBuilder.append(where.toSql(database, true));
            }

            if (!orders.isEmpty()) {
                Pair<ColumnDef, Boolean> order = orders.get(0);
                // ORDER BY uses each column's plain name without table resolution, and descending
                // keys get " desc". orderBy(a) followed by orderBy(b, true) gives " ORDER BY a,b
                // desc".
                resultBuilder.append(" ORDER BY ")
                        .append(order.getFirst().name);
                if (order.getSecond()) {
                    resultBuilder.append(" desc");
                }

                for (int i = 1, size = orders.size(); i < size; i++) {
                    order = orders.get(i);
                    resultBuilder.append(',').append(order.getFirst().name);
                    if (order.getSecond()) {
                        resultBuilder.append(" desc");
                    }
                }
            }

            // limit and offset default to 0, and only positive values are written. A limit of 10
            // with an offset of 20 gives " LIMIT 10 OFFSET 20".
            if (limit > 0) {
                resultBuilder.append(" LIMIT ").append(limit);
            }

            if (offset > 0) {
                // SQLite only accepts OFFSET after a LIMIT clause; -1 means no limit
                if (limit <= 0) {
                    // An offset of 20 with no limit gives " LIMIT -1 OFFSET 20".
                    resultBuilder.append(" LIMIT -1");
                }
                resultBuilder.append(" OFFSET ").append(offset);
            }

            return resultBuilder.toString();
        }
    }
}
