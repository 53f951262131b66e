/*
 * Saves a spot in a tag-photo book, favourites it and soft-deletes that favourite, then opens the
 * recycle bin page by its deep link. The page's model lists the single binned entry. After
 * loadAllData and a settle, a yes/no dialog is found by its fragment tag; confirming it empties
 * the bin, so the model ends in the EMPTY state and the table holds no rows. SharedScreens.settle
 * follows each step that posts work, so the dialog and the reload have run before the checks.
 */
package com.melvario.yomemory.common.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.ObjectFavoriteDao;
import com.melvario.yomemory.common.database.ObjectFavoriteTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.model.DynamicObject;
import org.melvario.model.ObjectKey;
import org.melvario.mvc.StatefulModel;
import org.robolectric.RobolectricTestRunner;

/** The recycle bin lists the author's deleted favourites, and emptying it deletes them for good. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteRecycleBinTest {

    @Test
    public void emptyingTheRecycleBinDeletesItsFavourites() throws Exception {
        final BookAccessor book = TagPhotoBook.create();
        final DynamicObject spot = book.getRootNode().findClass(TagPhotoBook.SPOT).buildSnapshot();
        // only published objects, with a global id, can be favourites
        spot.getObject().setGid(7);
        // The save must succeed, since the object id read next becomes the favourite's key.
        assertTrue(book.getBookConfig().getCache().saveObject(spot));
        final ObjectFavoriteDao dao = AuthorDatabaseManager.getInstance().getTable(ObjectFavoriteDao.class);
        final long id = spot.getObject().getId();
        // Ties the record to the local book, with the object's sequence and id and a create time
        // of 1000.
        dao.insert(new ObjectFavoriteTable.FavoriteRecord(TagPhotoBook.SPOT, BookFixtures.LOCAL_BOOK,
                spot.getObject().getSequence(), id, 1000L, 0));
        final ObjectKey key = new ObjectKey.DefaultObjectKey(TagPhotoBook.SPOT, id);
        // Soft-deleting the favourite places it in the recycle bin rather than the favourites
        // list.
        assertTrue(dao.updateDeleteTime(BookFixtures.LOCAL_BOOK, () -> key, true));

        final FragmentActivity screen = (FragmentActivity) SharedScreens.launch("yomemory://ui/obj_fav_recycle_bin");
        final ObjectFavoriteRecycleBinPage page = SharedScreens.page(screen, R.id.basic_content);
        final FavoriteList list = page.getModel();
        // The bin's model already holds the one binned favourite before it is emptied.
        assertEquals(1, list.getObjectFavorite().size());

        page.loadAllData();
        SharedScreens.settle(screen);
        // The confirmation dialog is found by its fragment tag, YesNoDialog.
        final DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("YesNoDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SharedScreens.settle(screen);
        // After the confirm, the model reports EMPTY and the rows are gone from the database too,
        // not only from the screen.
        assertEquals(StatefulModel.LoadState.EMPTY, list.getStatus());
        assertTrue(dao.findAll().isEmpty());
    }
}
