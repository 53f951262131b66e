package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.style.BookSettings;
import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.database.ObjectSelection;
import com.melvario.yomemory.v2.book.rating.RatingDao;

import java.io.File;

import org.melvario.cache.FileUtils;
import org.melvario.dynamic.AttrTableManager;

/**
 * Books of format 2, 3 and 4, made like BookFixtures' local book but at a sequence above the local
 * ones, so that BookFactory looks their format up: book.json through BookFactory.Store, the
 * format's empty tag and renderer configs (and book_config.json from format 3 on), then opened for
 * editing through BookFactory, the sequence being in the signed-in author's selection.
 */
public final class FormatBooks {

    private FormatBooks() {
    }

    /** Writes a book of the format at the sequence and opens it for editing. */
    @NonNull
    public static BookAccessor edit(final int format, final long sequence) {
        final Author author = new Author(BookFixtures.AUTHOR, "测试作者");
        AuthorSession.getInstance().switchAuthor(author, new ObjectSelection(BookFixtures.AUTHOR, sequence));
        final EncryptedBook book = new EncryptedBook(format, "测试书" + format, "", author);
        book.setGid(sequence);
        // the formats' caches and the app's folders outlive a test: drop what an earlier test left
        BookFactory.releaseBook(sequence);
        for (int f = 2; f <= 4; f++) {
            BookFactory.<BookType>getFactory(f).getProvider().evict(book);
        }
        FileUtils.deleteRecursive(new File(BookFileUtil.getBookPath(format, sequence)));
        BookFactory.Store.saveBook(book);
        final String config = "{\"formatVersion\":{\"sn\":" + format + ",\"code\":\"" + format
                + "\"},\"editVersion\":{\"sn\":1,\"code\":\"0.1.0\"}}";
        write(BookFileUtil.getTagPath(book), config);
        write(BookFileUtil.getRendererPath(book), config);
        if (format >= 3) {
            ((BookContextFactory) BookFactory.getFactory(format).getStorage()).saveBookConfig(book, new BookSettings());
        }
        final BookAccessor accessor = BookFactory.editBook(sequence);
        if (format == 2) {
            // an installed format 2 book comes with its attribute and rating tables, which the
            // upgrade alters
            accessor.getBookConfig().getTable(AttrTableManager.class);
            accessor.getBookConfig().getTable(RatingDao.class);
        }
        return accessor;
    }

    /** A template folder, as the template picker hands it on: pairs of file name and text. */
    @NonNull
    public static String template(@NonNull final String name, @NonNull final String... files) {
        final File dir = new File(new File(BookFileUtil.getBookRootDir(false)).getParentFile(), name);
        for (int i = 0; i < files.length; i += 2) {
            write(new File(dir, files[i]).getAbsolutePath(), files[i + 1]);
        }
        return dir.getAbsolutePath();
    }

    private static void write(@NonNull final String path, @NonNull final String text) {
        FileUtils.TextFile.writeText(path, text, FileUtils.WriteMode.OVERWRITE);
    }
}
