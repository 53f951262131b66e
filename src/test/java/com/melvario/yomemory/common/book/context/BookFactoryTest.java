/*
 * Exercises BookFactory on the local book that BookFixtures.createLocalBook writes and opens for
 * editing: opening and listing it, adding a page, deleting it, and the errors for books that
 * cannot be opened, edited or read. Each test makes its book afresh, since createLocalBook drops
 * the caches and folder an earlier test left. The @After step deletes every listed book and evicts
 * it from its format's provider, so list entries and databases do not carry over. One test
 * switches the session to the local author, which the next createLocalBook undoes by signing the
 * test author in again.
 */
package com.melvario.yomemory.common.book.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.exception.BookOpenException;
import com.melvario.yomemory.common.book.exception.EmptyBookException;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.database.ObjectSelection;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.cache2.BitmapCache;
import org.melvario.cache2.CacheFactory;
import org.robolectric.RobolectricTestRunner;

/** Books are written, listed, opened, edited and deleted through BookFactory and its formats. */
@RunWith(RobolectricTestRunner.class)
public class BookFactoryTest {

    /**
     * Runs after every test, passing or failing, because books outlive a test in the app's folders
     * and the formats' caches.
     */
    @After
    public void deleteBooks() {
        BookFixtures.deleteBooks();
    }


    @Test
    public void localBookIsListedAndOpensInItsFormat() {
        final BookAccessor edited = BookFixtures.createLocalBook();
        final BookAccessor opened = BookFactory.openBookContext(BookFixtures.LOCAL_BOOK);
        // readers are served the open edit context
        assertSame(edited, opened);
        // The owner's id matches the 4 that BookFixtures passes first to EncryptedBook.
        assertEquals(4, opened.getStore().getOwner().getId());
        assertTrue(BookFactory.isDefaultBook(opened.getBook()));
        // Looking the factory up by sequence alone yields the very same default factory instance.
        assertSame(BookFactory.getDefaultFactory(), BookFactory.getBookFactory(BookFixtures.LOCAL_BOOK));
        assertTrue(BookFactory.Store.listAllBooks().contains(opened.getBook()));
    }

    @Test
    public void plainPageIsStoredWithItsDocument() {
        final BookAccessor book = BookFixtures.createLocalBook();
        final PageType<?, ?> pages = book.getPageStore();
        // The book was just created with no pages, so this page is the only one: its show order
        // comes out as 1 and it heads the page list.
        final BookPage page = pages.createPage(PageType.PLAIN_TYPE.getName(), "第一天", "", 0, null);
        // placed after the pages already under its path
        assertEquals(1, page.getShowOrder());
        assertEquals("第一天", book.getBookConfig().getPageBook().listAll().get(0).getTitle());
        // The page's document carries the local book's sequence and a positive id, so it was
        // stored in the book's database.
        final DocumentBook document = pages.findPageByPage(page);
        assertEquals(BookFixtures.LOCAL_BOOK, document.getBookId());
        assertTrue(document.getId() > 0);
        // a type the book does not know makes no page (a page without a title is given a numbered one)
        assertNull(pages.createPage("未知", "第三天", "", 0, null));
    }

    @Test
    public void deletedBookLeavesTheListAndItsFolder() {
        final BookAccessor accessor = BookFixtures.createLocalBook();
        final EncryptedBook book = accessor.getBook();
        // Taken before the delete, from the book's format version and sequence.
        final File dir = new File(BookFileUtil.getBookPath(book.getFormatVersion(), book.getSequence()));
        // a marker icon cached for the book goes with it
        final BitmapCache icons = accessor.getNormalCacheKey();
        // The icon is put under the cache group named book_ plus the sequence and read back
        // through the accessor's cache after the delete, which must have cleared it.
        CacheFactory.getInstance().put("book_" + book.getSequence(), "icon",
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        BookFactory.Store.deleteBook(book);
        assertFalse(BookFactory.Store.listAllBooks().contains(book));
        // Only book.json is checked, not whether the folder itself is gone.
        assertFalse(new File(dir, BookFileUtil.BOOK_JSON_FILE_NAME).exists());
        assertNull(icons.get("icon"));
    }

    @Test
    public void openingAndEditingRefuseWhatTheyCannotServe() throws Exception {
        // no book under that id in any format
        try {
            // No test made a book with sequence 42, so no format can open it.
            BookFactory.openBookContext(42L);
            fail();
        } catch (BookOpenException expected) {
        }
        // A book must exist here, so that the edit refusal below comes from the author and not
        // from a missing book.
        BookFixtures.createLocalBook();
        // a reader who is not signed in cannot edit
        AuthorSession.getInstance().switchAuthor(Author.LOCAL, new ObjectSelection(Author.LOCAL.getSequence()));
        try {
            // Editing refuses with EmptyBookException, not the BookOpenException of a missing
            // book.
            BookFactory.editBook(BookFixtures.LOCAL_BOOK);
            fail();
        } catch (EmptyBookException expected) {
        }
        // a book file of a newer format than the app knows
        final File json = File.createTempFile("book", ".json");
        try (FileWriter out = new FileWriter(json)) {
            // Every other field is filled in, so the expected refusal is tied to the format
            // version.
            out.write("{\"gid\":7,\"formatVersion\":5,\"title\":\"新\",\"subTitle\":\"\"}");
        }
        try {
            // readBookFile takes any path, here a temporary file outside the book folders, and
            // throws instead of returning a book.
            BookFactory.Store.readBookFile(json.getAbsolutePath());
            fail();
        } catch (UnsupportedBookFormatException expected) {
        }
    }
}
