package com.melvario.yomemory.common.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.ObjectFavoriteDao;
import com.melvario.yomemory.common.database.ObjectFavoriteTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.mvc.StatefulModel;
import org.robolectric.RobolectricTestRunner;

/** The favourites page lists the author's favourites from their books and drops those whose object is gone. */
@RunWith(RobolectricTestRunner.class)
public class ObjectFavoritePagesTest {

    @Test
    public void favouriteOfAMissingObjectIsDroppedWhenListed() throws Exception {
        BookFixtures.createLocalBook();
        final ObjectFavoriteDao dao = AuthorDatabaseManager.getInstance().getTable(ObjectFavoriteDao.class);
        dao.insert(new ObjectFavoriteTable.FavoriteRecord("tag", BookFixtures.LOCAL_BOOK, 1, 99, 1000L, 0));

        final FragmentActivity screen = (FragmentActivity) SharedScreens.launch("yomemory://ui/obj_fav_list");
        final ObjectFavoriteListPage page = (ObjectFavoriteListPage) screen.getSupportFragmentManager()
                .findFragmentById(R.id.basic_content);
        assertEquals(StatefulModel.LoadState.EMPTY, ((FavoriteList) page.getModel()).getStatus());
        assertTrue(dao.findAll().isEmpty());
        assertTrue(SharedScreens.texts(screen).contains("收藏"));
    }
}
