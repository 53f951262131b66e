/*
 * Builds an INSERT ... SELECT statement from a target table, a column list, and the SQL of a
 * SelectBase that supplies the rows. Setters are chained before build, and table and values must
 * be set by then, since build uses both.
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

public class InsertQuery extends Statement {

    private List<ColumnDef> columns;
    private TableDefinition table;
    private boolean orReplace;
    private SelectBase values;

    public InsertQuery() {
        this.columns = new ArrayList<>(10);
        this.orReplace = false;
    }

    public InsertQuery setTable(@NonNull TableDefinition table) {
        this.table = table;
        return this;
    }

    public InsertQuery addColumn(@NonNull ColumnDef columnDef) {
        columns.add(columnDef);
        return this;
    }

    public InsertQuery setValues(SelectBase select) {
        this.values = select;
        return this;
    }

    public InsertQuery setOrReplace(boolean orReplace) {
        this.orReplace = orReplace;
        return this;
    }

    @NonNull
    @Override
    public String build(@Nullable DatabaseManager database) {
        // At least one column is required; an empty list throws before any text is built.
        if (columns.isEmpty()) {
            throw new RuntimeException("insert into columns is empty");
        }

        StringBuilder sql = new StringBuilder();
        // orReplace adds SQLite's OR REPLACE conflict clause. Table t with columns a and b gives
        // "INSERT OR REPLACE INTO t(a,b) " followed by the select's SQL.
        sql.append("INSERT ").append(orReplace ? "OR REPLACE" : "").append(" INTO ")
                .append(SqlUtils.resolveTableName(database, table)).append('(')
                .append(SqlUtils.resolveColumnName(database, table, columns.get(0)));

        for (int i = 1, size = columns.size(); i < size; ++i) {
            sql.append(',').append(SqlUtils.resolveColumnName(database, table, columns.get(i)));
        }

        return sql.append(") ").append(values.build(database)).toString();
    }
}
