package com.melvario.yomemory.common.book;

import android.Manifest;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.DirType;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookSaver;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.style.BookSettings;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.database.ObjectSelection;
import com.melvario.yomemory.v3.book.page.BookContextFactory;

import java.io.File;
import java.io.IOException;

import org.melvario.cache.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Test books, made as the app makes them: a signed-in author's local book (sequence 1) of the
 * default format, its book.json written through BookFactory.Store and its book_config.json through
 * the format's context factory, then opened for editing through BookFactory, which creates the
 * book's tables as they are used (only local sequences, 0 and 1, may create a database).
 */
public final class BookFixtures {

    /** The signed-in author of the test books. */
    public static final long AUTHOR = 100L;

    /** The local book's sequence. */
    public static final long LOCAL_BOOK = 1L;

    private BookFixtures() {
    }

    /** Signs the test author in, as the app's session does (YomApp signs the local author in at start). */
    @NonNull
    public static Author signIn() {
        final Author author = new Author(AUTHOR, "测试作者");
        AuthorSession.getInstance().switchAuthor(author, new ObjectSelection(AUTHOR));
        return author;
    }

    /** Signs the test author in, writes the local book and opens it for editing. */
    @NonNull
    public static BookAccessor createLocalBook() {
        final EncryptedBook book = new EncryptedBook(4, "测试书", "副标题", signIn());
        book.setGid(LOCAL_BOOK);
        final BookType type = BookFactory.getDefaultFactory();
        // the format's caches and the app's folders outlive a test: drop what an earlier test left
        BookFactory.releaseBook(LOCAL_BOOK);
        type.getProvider().evict(book);
        FileUtils.deleteRecursive(new File(BookFileUtil.getBookPath(book.getFormatVersion(), LOCAL_BOOK)));
        BookFactory.Store.saveBook(book);
        ((BookContextFactory) type.getStorage()).saveBookConfig(book, new BookSettings());
        return BookFactory.editBook(LOCAL_BOOK);
    }

    /**
     * The local book made from a diary template (test resources tpl/diary): the template
     * is put in the app's template folder (tpl) as a user puts one; the book starts with
     * its tag and renderer configs; then the editor's template update (BookSaver.saveObjects) brings
     * in its classes and rating config, and the upgrade's config step (BookSaver.saveBookConfig) its
     * book_config.json with the "diary" page type. The book is opened again for editing, and the
     * book shelf sees it (a page of a book the shelf doesn't list closes on resume). The user has
     * granted the storage permission that the book's documents need.
     */
    @NonNull
    public static BookAccessor createDiaryBook() throws IOException {
        return createTemplateBook("diary");
    }

    /** The local book made, as the diary book is, from the test template tpl/&lt;name&gt;. */
    @NonNull
    public static BookAccessor createTemplateBook(@NonNull String name) throws IOException {
        final BookAccessor book = createLocalBook();
        final String template = AppPaths.getDefaultPath(DirType.TEMPLATE, new String[]{name});
        for (String file : new String[]{"tag.json", "renderer.json", "rating.json", "book_config.json"}) {
            final java.io.InputStream in = BookFixtures.class.getResourceAsStream("/tpl/" + name + "/" + file);
            if (in != null) {
                FileUtils.TextFile.writeText(template + File.separator + file,
                        new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8),
                        FileUtils.WriteMode.OVERWRITE);
            }
        }
        BookFileUtil.copyBookFile(book.getBook(), template, "tag.json", "tag.json");
        BookFileUtil.copyBookFile(book.getBook(), template, "renderer.json", "renderer.json");
        final BookSaver saver = book.getStore().getOwner().getTaskFactory();
        saver.saveObjects(book.getBookConfig(), template);
        saver.saveBookConfig(book.getBook(), template, book.getBookConfig());
        BookFactory.releaseBook(LOCAL_BOOK);
        final BookAccessor diary = BookFactory.editBook(LOCAL_BOOK);
        BookInstallManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return diary;
    }

    /** Deletes every listed book and closes its database, so that the next test starts without them. */
    public static void deleteBooks() {
        for (EncryptedBook book : BookFactory.Store.listAllBooks()) {
            BookFactory.getFactory(book.getFormatVersion()).getProvider().evict(book);
            BookFactory.Store.deleteBook(book);
        }
    }
}
