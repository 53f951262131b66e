/*
 * Drives the chapter editor, the page viewer and the page editor under Robolectric for each format
 * in ChapterBooks.FORMATS. Each test builds a book through ChapterBooks, opens a screen, and acts
 * on its rows, menus or dialogs. It then reopens the book by its sequence number through
 * BookFactory.openBookContext. The checks therefore read what the store kept, not only what the
 * screen's model shows.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.v3.book.page.BookContext;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.cache.FileUtils;
import org.robolectric.RobolectricTestRunner;

/**
 * The chapter editor and the page views of a book of each format: pages added, renamed and
 * removed through the editor's rows show at once, each page opens its view from the book's
 * chapter list, and the book's row opens the home page choice.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterPagesTest {

    /**
     * The book's row comes first, then one row per page; the book's row has 编辑 and 添加 but no 删除.
     * The header 编辑章节, three book-row texts and four texts for each of the three pages make the 16
     * texts compared.
     */
    @Test
    public void pagesAddedThroughTheEditorShowAtOnceUnderTheBook() {
        for (int format : ChapterBooks.FORMATS) {
            final FragmentActivity chapters = ChapterBooks.editorWithThreePages(format);
            final List<String> texts = TagPhotoBook.texts(chapters);
            // the book's row, then each page's row with its own title
            assertEquals("format " + format, Arrays.asList("编辑章节", "测试书" + format,
                    "编辑", "添加", "札幌雪祭", "编辑", "添加", "删除", "函馆夜景", "编辑", "添加", "删除",
                    "大阪之旅", "编辑", "添加", "删除"), texts.subList(0, 16));
            // Four stored pages are expected: the book's root page plus the three added pages.
            assertEquals(4, BookFactory.openBookContext(ChapterBooks.sequence(format)).getBookConfig()
                    .getPageBook().search((String) null).size());
        }
    }

    @Test
    public void renamedAndRemovedPagesShowAtOnce() {
        for (int format : ChapterBooks.FORMATS) {
            final FragmentActivity chapters = ChapterBooks.editorWithThreePages(format);
            // Row 0 is the book, so row 2 is 函馆夜景 and row 3 is 大阪之旅. confirm gets the new title
            // for the rename and null for the removal dialog.
            ChapterBooks.tap(chapters, 2, R.id.book_chapter_edit_PageItem_edit);
            ChapterBooks.confirm("函馆山夜景");
            ChapterBooks.tap(chapters, 3, R.id.book_chapter_edit_PageItem_remove);
            ChapterBooks.confirm(null);
            final List<String> texts = TagPhotoBook.texts(chapters);
            assertTrue("format " + format, texts.contains("函馆山夜景"));
            assertTrue(!texts.contains("函馆夜景") && !texts.contains("大阪之旅"));
            // Four pages less the removed one leaves three in the reopened book.
            assertEquals(3, BookFactory.openBookContext(ChapterBooks.sequence(format)).getBookConfig()
                    .getPageBook().search((String) null).size());
        }
    }

    @Test
    public void eachPageOpensItsViewFromTheBooksChapterList() throws Exception {
        ChapterBooks.base = 60;
        for (int format : ChapterBooks.FORMATS) {
            ChapterBooks.editorWithThreePages(format);
            final long sequence = ChapterBooks.sequence(format);
            final BookAccessor book = BookFactory.openBookContext(sequence);
            // the text of each page's document, in its source file as a package brings it
            final List<BookPage> pages = book.getBookConfig().getPageBook().search((String) null);
            // Index 0 is the book's root page, so only the three added pages get a text. Each text
            // is written over the document's source file as the title followed by 的游记.
            for (BookPage page : pages.subList(1, pages.size())) {
                final DocumentBook document = book.getPageStore().findPageFor(page);
                FileUtils.TextFile.writeText(document.getSourceFile(), page.getTitle() + "的游记",
                        FileUtils.WriteMode.OVERWRITE);
            }
            final BookPagesViewActivity viewer = BookScreens.open(BookPagesViewActivity.class,
                    "yomemory://ui/book?book=" + sequence, null);
            // Waiting for the last title, 大阪之旅, and then checking the same texts for the first
            // title shows that the chapter list holds all three pages.
            assertTrue("format " + format, BookScreens.awaitText(viewer, "大阪之旅").contains("札幌雪祭"));
            final RecyclerView list = (RecyclerView) viewer.findViewById(R.id.book_pages_drawer_content)
                    .findViewById(R.id.book_chapter_PageListView);
            for (int row = 0; row < 3; row++) {
                // Rows skip the root page, so row r opens pages[r + 1]. The HTML file built for
                // that page's document must then contain the text written above.
                list.getLayoutManager().findViewByPosition(row).performClick();
                final BookPage page = pages.get(row + 1);
                final File html = new File(BookDocumentUtil.buildHtmlPath(book.getBook(),
                        book.getPageStore().findPageFor(page)));
                // The HTML file may not exist right after the click. The loop idles at most 50
                // times, so a file that never appears cannot hang the test.
                for (int i = 0; i < 50 && !html.exists(); i++) {
                    TagPhotoBook.idle();
                }
                assertTrue(page.getTitle(), FileUtils.TextFile.readText(html.getPath())
                        .contains(page.getTitle() + "的游记"));
            }
            // the editor's drawer lists the pages too
            final BookPagesEditActivity editor = BookScreens.open(BookPagesEditActivity.class,
                    "yomemory://ui/book_edit?book=" + sequence, Intent.ACTION_EDIT);
            // Used here only to let the editor load before its drawer is counted.
            BookScreens.awaitText(editor, "");
            final RecyclerView drawer = (RecyclerView) editor.findViewById(R.id.book_pages_drawer_content)
                    .findViewById(R.id.book_chapter_PageListView);
            // The drawer holds the three added pages without the root, in the order the store's
            // search returns them.
            assertEquals(3, drawer.getChildCount());
            for (int row = 0; row < 3; row++) {
                assertEquals(pages.get(row + 1).getTitle(), ((TextView) drawer.getChildAt(row)
                        .findViewById(R.id.book_chapter_view_PageItem_title)).getText().toString());
            }
        }
    }

    @Test
    public void aPageIsLoweredUnderASiblingWhoseIdBeginsWithItsOwn() {
        // Twenty text pages go under /1, the book's root page, at indexes 0 to 19.
        final BookAccessor book = ChapterBooks.create(4);
        book.getPageStore().createTextPage("", book.getBook().getTitle(), 0);
        final List<BookPage> pages = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            pages.add((BookPage) book.getPageStore().createTextPage("/1", "第" + i + "页", i));
        }
        // pages 2 and 20, side by side under the book's page
        final BookPage page = pages.get(0);
        final BookPage target = pages.get(18);
        // Guards the premise that the two ids share a decimal prefix, as 2 and 20 do. If the ids
        // were numbered otherwise, the lowering below would not test that case.
        assertEquals(page.getId() * 10, target.getId());
        final FragmentActivity chapters = ChapterBooks.open(ChapterBooks.sequence(4), "book_chapter_edit",
                Intent.ACTION_EDIT);
        ((BookChapterEditorPage) TagPhotoBook.page(chapters)).lowerPageBelong(page, target);
        assertEquals(1, book.getBookConfig().getPageBook().findByIds(new long[]{1, target.getId()}).size());
    }

    @Test
    public void aFormat2PagesDayViewOpensInItsBooksFormat() {
        final BookAccessor book = ChapterBooks.create(2);
        book.getPageStore().createTextPage("", book.getBook().getTitle(), 0);
        final BookPage page = (BookPage) book.getPageStore().createTextPage("/1", "札幌雪祭", 0);
        // The request the page store builds with its last flag false is the reading request. It is
        // opened as a view, as the chapter list opens a page.
        final FragmentActivity view = ChapterBooks.open(book.getPageStore()
                .createFragmentRequest(page, true, false), Intent.ACTION_VIEW);
        final List<String> texts = TagPhotoBook.texts(view);
        // The title must show, and the 读取出错 text must not.
        assertTrue(texts.toString(), texts.contains("札幌雪祭") && !texts.contains("读取出错"));
    }

    @Test
    public void theHomeTypeChosenAfterAGarbageCollectionIsStored() {
        final FragmentActivity chapters = ChapterBooks.editorWithThreePages(4);
        // Row 0 is the book's row; its edit button starts the home page choice screen.
        ChapterBooks.tap(chapters, 0, R.id.book_chapter_edit_PageItem_edit);
        final FragmentActivity home = TagPhotoBook.start(shadowOf(chapters).getNextStartedActivity());
        // until an object that nothing holds is collected
        for (WeakReference<Object> gone = new WeakReference<>(new Object()); gone.get() != null; ) {
            System.gc();
        }
        // a user's tap: the tab is pressed while it clicks
        final View html = (View) BookScreens.find(home.getWindow().getDecorView(), "网页首页").getParent();
        html.setPressed(true);
        html.performClick();
        TagPhotoBook.idle();
        // The home page is read back from a reopened context. It must be the link to the page with
        // id 1 of this book.
        final BookContext book = (BookContext) BookFactory.openBookContext(ChapterBooks.sequence(4));
        assertEquals("yomemory://object/page?book=" + ChapterBooks.sequence(4) + "&id=1",
                book.getMetadata().getBookHomePage());
    }

    @Test
    public void aPageMovedUnderAnotherTakesItsOwnPagesAlong() {
        final BookAccessor book = ChapterBooks.create(4);
        // Builds root, then 北海道 under it, then 札幌雪祭 under 北海道, and 日本 as a second child of root at
        // index 1.
        final long root = ((BookPage) book.getPageStore().createTextPage("", "测试书", 0)).getObject().getId();
        final BookPage trip = (BookPage) book.getPageStore().createTextPage("/" + root, "北海道", 0);
        final long day = ((BookPage) book.getPageStore().createTextPage("/" + root + "/" + trip.getObject().getId(),
                "札幌雪祭", 0)).getObject().getId();
        final BookPage japan = (BookPage) book.getPageStore().createTextPage("/" + root, "日本", 1);
        // as the chapter editor lowers a page: the trip goes under Japan, and its day with it
        assertTrue(book.getBookConfig().getPageBook().moveToParent(trip, japan));
        // The day's stored path must now run root, 日本, 北海道. The loop returns on the first page
        // with the day's id and fails only if none has it.
        for (BookPage page : book.getBookConfig().getPageBook().search((String) null)) {
            if (page.getObject().getId() == day) {
                assertArrayEquals(new long[]{root, japan.getObject().getId(), trip.getObject().getId()}, page.getPath());
                return;
            }
        }
        throw new AssertionError("day page lost");
    }
}
