/*
 * Builds a local book, links one of its pages to a markdown file in the app's cache dir, decodes
 * that page to an html file with DocumentCodec.DocumentDecoder, and checks the file's text for the
 * rendered markdown and, where the book names a css file, that file's rules. pageWithDocument
 * creates and links the page, and write supplies the absolute file paths that both the page link
 * and the css item use. The @After step deletes the fixture books.
 */
package com.melvario.yomemory.common.book.document2;

import static org.junit.Assert.assertTrue;

import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.gps.FileTableManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.cache.FileUtils;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.robolectric.RobolectricTestRunner;

/** A page's markdown document is rendered to its html file with the book's style sheet. */
@RunWith(RobolectricTestRunner.class)
public class DocumentHtmlTest {

    @After
    public void deleteBooks() {
        BookFixtures.deleteBooks();
    }


    @Test
    public void pageDocumentRendersToHtmlWithTheBookStyle() throws IOException {
        final BookAccessor book = BookFixtures.createLocalBook();
        final MutableObjectHolder page = pageWithDocument(book, "# 西湖\n\n晴天，*骑车*环湖。\n");
        // the book's style sheet, as the book editor imports it
        final FileBookItem css = new FileBookItem(book.getBook().getAuthor(), book.getBook().getSequence());
        css.setFileType(BookFileType.CSS, write("book.css", "h1{color:#336699}"));
        book.getBookConfig().getTable(FileTableManager.class).insert(css);
        book.getBook().setCssFile(css.getId());
        BookFactory.Store.getBookDir(book.getBook(), false);

        // The decoder writes the html to a file and returns its path, so the checks read the
        // rendered text back from disk.
        final String path = new DocumentCodec.DocumentDecoder(book).decodeToHtmlFile(YomApp.getInstance(), page);
        final String html = FileUtils.TextFile.readText(path);
        // The rule text appears verbatim, the '#' heading becomes an h1 element, and the starred
        // words become an em element.
        assertTrue(html.contains("h1{color:#336699}"));
        assertTrue(html.contains("<h1>西湖</h1>"));
        assertTrue(html.contains("<em>骑车</em>"));
    }

    @Test
    public void withoutAStyleSheetThePageIsRenderedUnstyled() throws IOException {
        // No css item is inserted, so the single markdown line must still render as a plain
        // paragraph.
        final BookAccessor book = BookFixtures.createLocalBook();
        final MutableObjectHolder page = pageWithDocument(book, "晴天\n");
        final String path = new DocumentCodec.DocumentDecoder(book).decodeToHtmlFile(YomApp.getInstance(), page);
        assertTrue(FileUtils.TextFile.readText(path).contains("<p>晴天</p>"));
    }

    /** A plain page whose document source is a markdown file, as the document editor links it. */
    private static MutableObjectHolder pageWithDocument(BookAccessor book, String markdown) throws IOException {
        // A page of the plain page type titled 第一天, created through the book's page store.
        final BookPage page = book.getPageStore().createPage(PageType.PLAIN_TYPE.getName(), "第一天", "", 0, null);
        BookDocumentUtil.changePath(book.getBookConfig(), (MutableObjectHolder) page,
                book.getPageStore().findPageByPage(page), write("day1.md", markdown));
        return (MutableObjectHolder) page;
    }

    private static String write(String name, String text) throws IOException {
        // The file name is fixed per call, so writing the same name twice overwrites the earlier
        // file.
        final File file = new File(YomApp.getInstance().getCacheDir(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file.getAbsolutePath();
    }
}
