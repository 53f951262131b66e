/*
 * Recycle-bin page for object favorites, backed by a FavoriteList created in delete-list mode. Its
 * menu handler offers the list menu only in the NORMAL load state and routes the secondary menu
 * action to loadAllData. That method asks for a yes/no confirmation, then deletes each item's row
 * through ObjectFavoriteDao. The deletion runs under the page's write lock and removes from the
 * model only the items the dao reported as deleted. It then shows a success or failure toast on
 * the main thread, and finally updates the load state and notifies observers.
 */
package com.melvario.yomemory.common.favorite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.ObjectFavoriteDao;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.Message2;
import org.melvario.mvc.Model;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.UiUtil;
import org.melvario.util.ThreadMode2;

public class ObjectFavoriteRecycleBinPage extends ObjectFavoriteAbsPage {

    private MenuActionHandler pageDelegate = new MenuActionHandler() {
        private final Message2 title = Message2.ofResId(R.string.ui_obj_fav_recycle_bin);
        private final Message2 otherTitle = Message2.ofResId(R.string.ui_recycle_bin_empty_confirm_title);

        @Override
        protected int getMenuRes(@NonNull Model.LoadState state) {
            // The list menu is offered only after a normal load; every other state returns 0
            // instead.
            if (Model.LoadState.NORMAL == state)
                return R.menu.obj_fav_list_menu;
            else
                return 0;
        }

        @Override
        protected Message2 getTitle() {
            return title;
        }

        @Override
        protected Message2 getOtherTitle() {
            return otherTitle;
        }

        @Override
        protected void onOtherMenuClick() {
            // loadAllData starts the confirm-then-empty flow for the whole bin.
            loadAllData();
        }


    };

    @Override
    @NonNull
    public FavoriteList createModel(Uri uri) {
        return newRecycleBinList(uri);
    }

    @Override
    @NonNull
    protected MenuActionHandler getMenuHandler() {
        return pageDelegate;
    }

    @NonNull
    public final FavoriteList newRecycleBinList(@Nullable Uri uri) {
        // Passing true makes this a delete list, so removeFavorite clears an item's checked time
        // instead of setting it.
        return new FavoriteList(true, uri);
    }


    final void loadAllData() {
        // An empty bin shows a toast and skips the confirmation dialog entirely.
        if (getModel().getObjectFavorite().isEmpty()) {
            UiUtil.showToast(R.string.ui_recycle_bin_already_empty);
            return;
        }
        UiUtil.showYesNoDialog(this, //
                Message2.ofResId(R.string.ui_recycle_bin_empty_confirm_title), //
                Message2.ofResId(R.string.ui_recycle_bin_empty_confirm_message), //
                createRequestCode("ObjectFavoriteRecycleBin.emptyRecycleBin", //
                        new ActivityResultCallback.AsyncResultCallback() {
                            @Override
                            public void onActivityResult(final int resultCode, @Nullable final Intent data) {
                                // Any result other than OK, such as cancel or back, leaves the bin
                                // untouched.
                                if (Activity.RESULT_OK != resultCode)
                                    return;
                                final FavoriteList model = getModel();
                                final List<FavoriteItem> list = model.getObjectFavorite();
                                // The write lock guards the list while it is iterated and changed,
                                // and it stays held across all the dao calls.
                                lock.writeLock().lock();
                                try {
                                    // The size before deletion is compared with the number
                                    // deleted. Example: 5 items with only 4 rows deleted gives 5
                                    // != 4, so the failure toast shows and one item stays in the
                                    // bin.
                                    final int before = list.size();
                                    final List<FavoriteItem> deletedList = new ArrayList<>();
                                    AuthorDatabaseManager manager = AuthorDatabaseManager.getInstance();
                                    ObjectFavoriteDao dao = manager.getTable(ObjectFavoriteDao.class);
                                    // Only items whose row the dao deletes are collected for
                                    // removal. All others stay in the list.
                                    for (FavoriteItem item : list) {
                                        if (dao.removeFavorite(item.getBookId(), item.getData().getKey()))
                                            deletedList.add(item);
                                    }
                                    // Removal happens after the loop so the list is not modified
                                    // while it is being iterated.
                                    model.removeFavorites(deletedList);
                                    // With no host activity the callback returns here. The finally
                                    // block still releases the lock, but the status update and
                                    // notification below are skipped.
                                    if (null == getHostActivity())
                                        return;
                                    UiUtil.runOnThread("ObjectFavoriteRecycleBin.emptyRecycleBin()", //
                                            ThreadMode2.MAIN, new Runnable() {
                                                @Override
                                                public void run() {
                                                    releaseView();
                                                    if (before == deletedList.size()) {
                                                        //noinspection unused
                                                        FavoriteListPage view = getControllerView();
                                                        UiUtil.showToast(R.string.ui_recycle_bin_empty_success);
                                                    } else
                                                        UiUtil.showToast(R.string.ui_recycle_bin_empty_failed);
                                                }
                                            });
                                } finally {
                                    lock.writeLock().unlock();
                                }
                                // Runs after the lock is released. It sets EMPTY when every item
                                // was removed and NORMAL otherwise, which getMenuRes uses to
                                // decide whether the list menu is shown.
                                model.setStatus(model.getObjectFavorite().isEmpty() ? Model.LoadState.EMPTY : Model.LoadState.NORMAL);
                                notifyChange("emptyRecycleBin");
                            }
                        }));
    }

    @Override
    @NonNull
    public String getPageName() {
        return "ObjectFavoriteRecycleBin";
    }

}
