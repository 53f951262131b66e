/*
 * Provides the SqliteHelper for the current author's database and keeps one shared instance,
 * rebuilding it whenever AuthorSession reports a different author. The constructor opens the
 * author's file through AuthorDatabaseHelper and registers the listed table managers, including
 * the favorite, history and config managers in this package.
 */
package com.melvario.yomemory.common.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.YomApp;

import java.util.ArrayList;

import org.melvario.db.ObjectRelationTableManager;
import org.melvario.db.SqliteHelper;
import org.melvario.util.CollectionUtils;

/**
 * 管理Author的Database.
 *
 */
public class AuthorDatabaseManager extends SqliteHelper<Author> {
    @Override
    @NonNull
    public String getName() {
        return "AuthorDatabaseManager";
    }

    private static AuthorDatabaseManager instance = null;

    @NonNull
    public static synchronized AuthorDatabaseManager getInstance() {
        // Compared against the cached instance's schema; since Author equality uses gid only, a
        // new instance is built only when the gid changes, e.g. after AuthorSession.switchAuthor.
        Author author = AuthorSession.getInstance().getAuthor();
        if (null == instance || !instance.getSchema().equals(author)) {
            instance = new AuthorDatabaseManager(YomApp.getApp(), author);
        }
        return instance;
    }

    private AuthorDatabaseManager(final @NonNull Context context, @NonNull final Author author) {
        // The list names the manager classes whose tables this author's database carries; the
        // database is opened first so it can be passed to SqliteHelper.
        super(author, new AuthorDatabaseHelper(context, author).getDatabase(), true,
                CollectionUtils.appendAll(new ArrayList(),
                        ObjectRelationTableManager.class,
                        SearchHistoryTableManager.class,
                        SearchFavoriteDao.class,
                        TagPickHistoryTableManager.class,
                        ObjectFavoriteDao.class,
                        UiHistoryTableManager.class,
                        AppConfigManager.class));
    }

}
