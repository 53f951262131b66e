/*
 * Exercises the per-author tables handed out by AuthorDatabaseManager after signing in through
 * BookFixtures. The first test walks one object favourite through insert, a soft delete that
 * stamps a delete time, restore, a second insert and removal. The second test shows that search
 * favourites drop out when the session switches to the local author and come back on signing in
 * again. Tables are fetched anew after each switch, since the manager serves the current author's
 * tables.
 */
package com.melvario.yomemory.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvario.yomemory.common.book.BookFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.a.query.Condition;
import org.melvario.a.query.Operator;
import org.melvario.model.ObjectKey;
import org.robolectric.RobolectricTestRunner;

/** The signed-in author's own database: object favourites with their recycle bin, and search favourites. */
@RunWith(RobolectricTestRunner.class)
public class AuthorDatabaseTest {

    /**
     * Fetches the table on each call rather than holding one, so it always follows the author
     * signed in at that moment.
     */
    private static ObjectFavoriteDao favourites() {
        return AuthorDatabaseManager.getInstance().getTable(ObjectFavoriteDao.class);
    }

    @Test
    public void objectFavouriteGoesToTheRecycleBinAndBack() {
        BookFixtures.signIn();
        final ObjectKey tag = new ObjectKey.DefaultObjectKey("tag", 9);
        // Book 5 and object id 9 match the key built above and the lookups below.
        favourites().insert(new ObjectFavoriteTable.FavoriteRecord("tag", 5, 50, 9, 1000L, 0));
        assertTrue(favourites().isFavorite(5, tag));
        // The same object under book 6 is not a favourite: lookups match on both the book and the
        // object key.
        assertFalse(favourites().isFavorite(6, tag));

        // A soft delete returns true and hides the row from isFavorite, but the row stays with a
        // delete time above 0, which is what puts it in the recycle bin.
        assertTrue(favourites().updateDeleteTime(5, () -> tag, true));
        assertFalse(favourites().isFavorite(5, tag));
        assertEquals(1, favourites().query(new Condition(ObjectFavoriteTable.DELETE_TIME, Operator.LARGER, 0)).size());

        favourites().updateDeleteTime(5, () -> tag, false);
        assertTrue(favourites().isFavorite(5, tag));
        // the same object favourited again replaces its row
        favourites().insert(new ObjectFavoriteTable.FavoriteRecord("tag", 5, 50, 9, 2000L, 0));
        // The second insert for the same book and object leaves one row, not two.
        assertEquals(1, favourites().findAll().size());

        favourites().removeFavorite(5, tag);
        assertTrue(favourites().findAll().isEmpty());
    }

    @Test
    public void searchFavouritesBelongToTheirAuthor() {
        BookFixtures.signIn();
        final SearchFavoriteDao dao = AuthorDatabaseManager.getInstance().getTable(SearchFavoriteDao.class);
        dao.insert(SearchFavoriteTable.SearchFavorite.create("拉萨"));
        assertTrue(dao.isFavorite("拉萨"));
        // isFavorite matches the whole text, while search also matches part of it, so "拉" finds
        // the row below.
        assertFalse(dao.isFavorite("拉"));
        assertEquals(1, dao.search("拉").size());

        // Switches the session to the local author, whose tables do not hold the row just added.
        AuthorSession.getInstance().switchAuthor(Author.LOCAL, new ObjectSelection(Author.LOCAL.getSequence()));
        assertFalse(AuthorDatabaseManager.getInstance().getTable(SearchFavoriteDao.class).isFavorite("拉萨"));

        BookFixtures.signIn();
        final SearchFavoriteDao again = AuthorDatabaseManager.getInstance().getTable(SearchFavoriteDao.class);
        // The row inserted under the signed-in author is found again after switching back.
        assertTrue(again.isFavorite("拉萨"));
        again.removeFavorite("拉萨");
        assertFalse(again.isFavorite("拉萨"));
    }
}
