/*
 * DatabaseManager that also carries a schema object of type A. The schema is fixed at construction
 * and returned by getSchema, and EditObjectHelper.getSchema reads it through this class.
 */
package org.melvario.db;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.util.List;

import org.melvario.model.Describable;

public abstract class SqliteHelper<A extends Describable<?>> extends DatabaseManager {

    @NonNull
    private final A schema;

    protected SqliteHelper(@NonNull A schema, @NonNull SQLiteDatabase db, boolean provider,
                           @NonNull List<Class<TableManager>> tables) {
        super(db, provider, tables);
        this.schema = schema;
    }

    @NonNull
    public A getSchema() {
        return schema;
    }
}
