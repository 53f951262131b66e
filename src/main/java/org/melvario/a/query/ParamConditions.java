/*
 * Collects conditions and turns them into a parameterised SQL fragment plus a matching argument
 * array for placeholder binding. Conditions are joined with AND in insertion order, and column
 * names are written as they are, without table qualification or resolution.
 */
package org.melvario.a.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.melvario.db.ColumnDef;
import org.melvario.model.Pair;
import org.melvario.util.CollectionUtils;

public class ParamConditions
{
    //
    // field
    //
    private List<Condition> conditions = new ArrayList<>();

    public ParamConditions addEquals(
            @NonNull final ColumnDef column,
            @Nullable final Object value)
    {
        this.conditions.add(new Condition(column, value));
        return this;
    }

    public ParamConditions addConditions(@NonNull Condition... conditions)
    {
        CollectionUtils.addArrayItems(this.conditions, conditions);
        return this;
    }

    public Pair<String, String[]> build()
    {
        final StringBuilder sql = new StringBuilder();
        final String[] args = new String[conditions.size()];

        // Each args index matches its placeholder position: EQUAL on a with 5 and LARGER on b with
        // 2 give " (a=?) AND (b>?)" with args {"5","2"}, and no conditions give an empty string
        // and an empty array.
        if (args.length > 0)
        {
            Condition item = conditions.get(0);
            sql.append(" (").append(item.column.name).append(item.operator.operator).append("?)");
            args[0] = String.valueOf(item.value);

            for (int i = 1; i < args.length; i++)
            {
                item = conditions.get(i);
                sql.append(" AND (").append(item.column.name).append(item.operator.operator).append("?)");
                args[i] = String.valueOf(item.value);
            }
        }

        return new Pair<>(sql.toString(), args);
    }
}
