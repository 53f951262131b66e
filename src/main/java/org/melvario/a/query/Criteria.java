package org.melvario.a.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.db.DatabaseManager;

public abstract class Criteria extends Statement {

    /**
     * Generate the sql statement.
     *
     * @param database {@link DatabaseManager}
     * @return sql statement.
     */
    @NonNull
    @Override
    public final String build(@Nullable DatabaseManager database) {
        // Top-level builds always pass topAlias true; a caller nesting a criteria can call toSql
        // directly with false.
        return toSql(database, true);
    }

    public abstract String toSql(@Nullable DatabaseManager database, boolean topAlias);
}
