package com.melvario.yomemory.common.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.ObjectFavoriteDao;
import com.melvario.yomemory.common.database.ObjectFavoriteTable;
import com.melvario.yomemory.v3.book.page.FormatBooks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.model.DynamicObject;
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
        assertEquals(StatefulModel.LoadState.EMPTY, page.getModel().getStatus());
        assertTrue(dao.findAll().isEmpty());
        assertTrue(SharedScreens.texts(screen).contains("收藏"));
    }

    /**
     * Two tags of an installed book are favourited from their viewers' ♥ item and listed; one is
     * removed to the recycle bin, restored from it, removed again, and the bin is emptied.
     */
    @Test
    public void favouritesAreListedBinnedRestoredAndEmptied() throws Exception {
        final BookAccessor book = TagPhotoBook.withSpots(FormatBooks.edit(4, 14));
        favourite(book, "35");
        favourite(book, "120");
        final ObjectFavoriteDao dao = AuthorDatabaseManager.getInstance().getTable(ObjectFavoriteDao.class);
        assertEquals(2, dao.findAll().size());

        Activity list = SharedScreens.settle(SharedScreens.launch("yomemory://ui/obj_fav_list"));
        assertTrue(SharedScreens.texts(list).containsAll(Arrays.asList("景点：35", "景点：120")));
        removeFirst(list);
        assertEquals(Collections.singletonList("景点：35"), spots(list));
        final Activity bin = SharedScreens.settle(SharedScreens.launch("yomemory://ui/obj_fav_recycle_bin"));
        assertEquals(Collections.singletonList("景点：120"), spots(bin));
        removeFirst(bin);
        assertTrue(spots(bin).isEmpty());
        list = SharedScreens.settle(SharedScreens.launch("yomemory://ui/obj_fav_list"));
        assertEquals(2, spots(list).size());

        removeFirst(list);
        // the removal and the bin's load each run on a thread of their own
        for (int i = 0; i < 20 && spots(list).size() != 1; i++) {
            SharedScreens.settle(list);
        }
        final Activity full = SharedScreens.settle(SharedScreens.launch("yomemory://ui/obj_fav_recycle_bin"));
        for (int i = 0; i < 20 && menu(full).findItem(R.id.menu_list_other) == null; i++) {
            SharedScreens.settle(full);
        }
        assertTrue(menu(full).performIdentifierAction(R.id.menu_list_other, 0));
        SharedScreens.settle(full);
        final DialogFragment confirm = (DialogFragment) ((FragmentActivity) full).getSupportFragmentManager()
                .findFragmentByTag("YesNoDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SharedScreens.settle(full);
        assertTrue(spots(full).isEmpty());
        assertEquals(1, dao.findAll().size());
    }

    /**
     * The list is reloaded when the user comes back to it after a ♥ (the ♥ events stay posted), on
     * a thread of its own; a reload waits while another change holds the list's lock, so that two
     * never interleave and list a favourite twice.
     */
    @Test
    public void aReloadWaitsWhileTheListIsChanged() throws Exception {
        final BookAccessor book = TagPhotoBook.withSpots(FormatBooks.edit(4, 14));
        favourite(book, "35");
        final Activity list = SharedScreens.settle(SharedScreens.launch("yomemory://ui/obj_fav_list"));
        final ObjectFavoriteListPage page = SharedScreens.page(list, R.id.basic_content);
        final List<FavoriteItem> shown = page.getModel().getObjectFavorite();
        favourite(book, "120");
        page.lock.writeLock().lock();
        try {
            page.onPause();
            page.onResume();
            Thread.sleep(1000);
            assertEquals(1, shown.size());
        } finally {
            page.lock.writeLock().unlock();
        }
        for (int i = 0; i < 50 && shown.size() != 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, shown.size());
        // the author's favourites outlive the test
        final ObjectFavoriteDao dao = AuthorDatabaseManager.getInstance().getTable(ObjectFavoriteDao.class);
        for (ObjectFavoriteTable.FavoriteRecord record : dao.findAll()) {
            dao.removeFavorite(record.getBookId(), record);
        }
    }

    /** A removal's new items reach the list on the main thread, with the notice of the removal, and not before. */
    @Test
    public void aRemovalChangesTheListedItemsOnTheMainThread() throws Exception {
        final BookAccessor book = TagPhotoBook.withSpots(FormatBooks.edit(4, 14));
        favourite(book, "35");
        favourite(book, "120");
        final Activity list = SharedScreens.settle(SharedScreens.launch("yomemory://ui/obj_fav_list"));
        assertTrue(menu(list).performIdentifierAction(R.id.menu_list_edit, 0));
        SharedScreens.settle(list);
        final RecyclerView.Adapter<?> adapter = ((RecyclerView) list.findViewById(R.id.obj_fav_list_view)).getAdapter();
        list.findViewById(R.id.object_favorite_remove_box).performClick();
        for (int i = 0; i < 20 && adapter.getItemCount() == 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, adapter.getItemCount());
        SharedScreens.settle(list);
        assertEquals(1, adapter.getItemCount());
        final ObjectFavoriteDao dao = AuthorDatabaseManager.getInstance().getTable(ObjectFavoriteDao.class);
        for (ObjectFavoriteTable.FavoriteRecord record : dao.findAll()) {
            dao.removeFavorite(record.getBookId(), record);
        }
    }

    /** Saves a published spot of the price and taps ♥ in its viewer. */
    private static void favourite(BookAccessor book, String price) throws Exception {
        final DynamicObject spot = book.getRootNode().findClass(TagPhotoBook.SPOT).buildSnapshot();
        spot.setAttribute("price", price);
        // a published object, with a global id
        spot.getObject().setGid(Long.parseLong(price));
        assertTrue(book.getBookConfig().getCache().saveObject(spot));
        final Activity view = SharedScreens.settle(SharedScreens.launch(
                "yomemory://ui/tag_view?book=14&type=spot&id=" + spot.getObject().getId()));
        assertTrue(menu(view).performIdentifierAction(R.id.menu_favorite, 0));
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.activity_toolbar)).getMenu();
    }

    private static List<String> spots(Activity activity) {
        final List<String> spots = new ArrayList<>();
        for (String text : SharedScreens.texts(activity)) {
            if (text.startsWith("景点：")) {
                spots.add(text);
            }
        }
        return spots;
    }

    /** Turns on the list's edit mode and taps the first item's remove (or restore) button. */
    private static void removeFirst(Activity activity) throws Exception {
        assertTrue(menu(activity).performIdentifierAction(R.id.menu_list_edit, 0));
        SharedScreens.settle(activity);
        activity.findViewById(R.id.object_favorite_remove_box).performClick();
        SharedScreens.settle(activity);
    }
}
