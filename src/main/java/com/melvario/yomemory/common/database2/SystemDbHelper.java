/*
 * Opens or creates a SQLite database file in the app's system directory as soon as it is
 * constructed, and hands the open handle out through getDatabase.
 */
package com.melvario.yomemory.common.database2;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.DirType;

import java.io.File;

import org.melvario.mvc.Named;

/**
 * Database helper
 *
 */
public class SystemDbHelper implements Named {

    private String           path;
    private int              version;
    private SQLiteDatabase database;

    SystemDbHelper() {
        this("0.db", 1);
    }

    SystemDbHelper(@NonNull String fileName, int version) {
        // The path joins the system directory and the file name, so the default constructor yields
        // the file 0.db in that directory.
        this.path = AppPaths.getExternalPath(DirType.SYSTEM) + File.separator + fileName;
        this.version = version;
        // Opening happens eagerly in the constructor, so creating a helper touches the file
        // system.
        this.database = SQLiteDatabase.openOrCreateDatabase(path, null);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    @NonNull
    @Override
    public String getName() {
        return "SystemDbHelper";
    }
}
