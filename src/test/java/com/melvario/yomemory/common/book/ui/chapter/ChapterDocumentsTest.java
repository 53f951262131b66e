/*
 * Builds a format 3 book with a first text page and two text pages under "/1", and writes text
 * into the source file of only the first of those two. It opens that page for editing and the
 * other one for viewing. It then reads the html each page renders to and checks for the written
 * text and for the 404 page's text.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.cache.FileUtils;
import org.robolectric.RobolectricTestRunner;

/**
 * A page's document: the text in its source file, as a package brings it, is what doc_edit opens
 * on; a document whose file is missing renders the bundled 404 page.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterDocumentsTest {

    @Test
    public void docEditOpensOnTheTextAndAMissingFileShowsThe404Page() {
        final BookAccessor book = ChapterBooks.create(3);
        // The first text page gets path "" and the book's title; the two pages after it are
        // created under "/1".
        book.getPageStore().createTextPage("", book.getBook().getTitle(), 0);
        final BookPage written = (BookPage) book.getPageStore().createTextPage("/1", "札幌雪祭", 0);
        final BookPage missing = (BookPage) book.getPageStore().createTextPage("/1", "函馆夜景", 0);
        // Only the first page's source file gets text; the second page's file is never written,
        // which is what makes it render the 404 page.
        FileUtils.TextFile.writeText(book.getPageStore().findPageFor(written).getSourceFile(), "雪祭的冰雕",
                FileUtils.WriteMode.OVERWRITE);

        assertTrue(TagPhotoBook.texts(ChapterBooks.open(book.getPageStore()
                .createFragmentRequest(written, true, true), Intent.ACTION_EDIT)).contains("编辑：札幌雪祭"));
        assertTrue(html(book, written).contains("雪祭的冰雕"));
        // Opening the page with the view action is what makes its html get written.
        ChapterBooks.open(book.getPageStore().createFragmentRequest(missing, true, false), Intent.ACTION_VIEW);
        assertTrue(html(book, missing).contains("找不到这篇文档"));
    }

    /** The html that the page's document renders to, once written. */
    private static String html(BookAccessor book, BookPage page) {
        final File html = new File(BookDocumentUtil.buildHtmlPath(book.getBook(), book.getPageStore().findPageFor(page)));
        // The html is written after some idle passes, so this loop idles up to 50 times until the
        // file exists before reading it.
        for (int i = 0; i < 50 && !html.exists(); i++) {
            TagPhotoBook.idle();
        }
        return String.valueOf(FileUtils.TextFile.readText(html.getPath()));
    }
}
