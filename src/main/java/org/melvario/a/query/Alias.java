/*
 * Holds a raw SQL expression and an optional alias, which Statement.appendTo writes as the name
 * followed by AS alias when the alias is non-empty.
 */
package org.melvario.a.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Alias
{
    @NonNull
    final String name;
    @Nullable
    final String alias;

    public Alias(@NonNull String name)
    {
        this(name, null);
    }

    public Alias(@NonNull String name, @Nullable String alias)
    {
        this.name = name;
        this.alias = alias;
    }
}
