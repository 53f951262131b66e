/*
 * Holds the one database manager for the system database. It is built during class initialization
 * from a SystemDbHelper's open database and the store classes it serves.
 */
package com.melvario.yomemory.common.database2;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import org.melvario.db.DatabaseManager;
import org.melvario.util.CollectionUtils;

/**
 * System database manager
 *
 */
public class SystemDbManager extends DatabaseManager {

    private final static SystemDbManager instance = new SystemDbManager();

    private SystemDbManager() {
        // BookInfoStore and ThumbnailStore are the store classes registered with this manager's
        // database.
        super(new SystemDbHelper().getDatabase(),
                true,
                CollectionUtils.appendAll(
                        new ArrayList(),
                        BookInfoStore.class,
                        ThumbnailStore.class));
    }

    /**
     * The instance already exists once the class is initialized, so this method only returns it.
     */
    @NonNull
    public static synchronized SystemDbManager getInstance() {
        return instance;
    }

    @NonNull
    @Override
    public String getName() {
        return "SystemDbManager";
    }
}
