/*
 * Manager for OmhTable.INSTANCE. getDatabase returns the same object as getSqliteHelper, which
 * casts the parent's database to SqliteHelper.
 */
package org.melvario.db;

import android.support.annotation.NonNull;

public class OmhTableHelper extends TableManager<OmhTable> {

    @NonNull
    @Override
    public DatabaseManager getDatabase() {
        return getSqliteHelper();
    }

    public OmhTableHelper() {
        super(OmhTable.INSTANCE);
    }

    @NonNull
    public SqliteHelper getSqliteHelper() {
        return (SqliteHelper) super.getDatabase();
    }
}
