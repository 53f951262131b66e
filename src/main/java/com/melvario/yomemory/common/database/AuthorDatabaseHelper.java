/*
 * Opens or creates the per-author SQLite file author.db in that author's database cache directory
 * as soon as the helper is constructed. getDatabase hands back that open database unchanged.
 */
package com.melvario.yomemory.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.DirType;

public class AuthorDatabaseHelper {
    private String path = null;

    private int version = 1;

    private SQLiteDatabase database = null;

    AuthorDatabaseHelper(final Context context, final @NonNull Author author) {
        this(context, author, 1);
    }

    private AuthorDatabaseHelper(final Context context, final @NonNull Author author,
            final int version) {
        // The path comes from AppPaths for this author, so each author gets a separate database
        // file.
        this.path = AppPaths.getCachePath(author, DirType.DATABASE, "author.db", new String[0]);
        this.version = version;
        // Opening happens in the constructor with no cursor factory, so each construction opens
        // its own connection.
        this.database = SQLiteDatabase.openOrCreateDatabase(this.path, null);
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }
}
