/*
 * Live favourites page that builds the toolbar and model for the shared favourites page. Its
 * handler gives the list and recycle-bin titles, picks the full or empty menu by load state and
 * opens the recycle-bin page from the "other" entry.
 */
package com.melvario.yomemory.common.favorite;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;

import org.melvario.model.Message2;
import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;

public class ObjectFavoriteListPage extends ObjectFavoriteAbsPage {
    {
        menuHandler = new MenuActionHandler() {
            private final Message2 title = Message2.ofResId(R.string.ui_obj_fav_list);
            private final Message2 otherTitle = Message2.ofResId(R.string.ui_recycle_bin);

            @Override
            protected int getMenuRes(StatefulModel.LoadState state) {
                // Only NORMAL gets the full menu; any other state, such as EMPTY or
                // LOAD_FAILED_LOCAL, gets the empty menu.
                if (StatefulModel.LoadState.NORMAL == state) {
                    return R.menu.obj_fav_list_menu;
                } else {
                    return R.menu.obj_fav_list_empty_menu;
                }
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
                ObjectFavoriteListPage.this.openRecycleBin();
            }
        };
    }

    private MenuActionHandler menuHandler;

    @NonNull
    public Model buildModel(Uri uri) {
        return createModel(uri);
    }

    @NonNull
    @Override
    protected MenuActionHandler getMenuHandler() {
        return menuHandler;
    }

    final void openRecycleBin() {
        // Opens the page registered as "obj_fav_recycle_bin" with a view action and no data.
        FragmentFactory.startPageWithAction(this, "obj_fav_recycle_bin", null,
                Intent.ACTION_VIEW, 0);
    }

    @NonNull
    public final FavoriteList createModel(Uri uri) {
        // false marks this model as the live list, so only records with a delete time of 0 or less
        // are loaded.
        return new FavoriteList(false, uri);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "ObjectFavoriteList";
    }
}
