package com.melvario.yomemory.common.book.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.BasicActivity;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.chapter.BookPagesViewActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The book shelf and the book's own pages: listing, picking, opening, details and editing. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfScreensTest {

    @Before
    public void setUp() {
        BookFixtures.createLocalBook();
    }

    @Test
    public void shelfListsTheBookAndATapOpensItsPages() throws Exception {
        final BookshelfActivity shelf = BookScreens.open(BookshelfActivity.class,
                "yomemory://ui/book_list", null);
        final List<String> texts = BookScreens.awaitText(shelf, "测试书：副标题");
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("书架", "测试书：副标题", "测试作者")));

        shelf.findViewById(R.id.book_list_item_click_view).performClick();
        final Intent next = shadowOf(shelf).getNextStartedActivity();
        assertEquals(BookPagesViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getData().getQueryParameter("book"));
    }

    @Test
    public void pickPageListsTheBooks() throws Exception {
        final BasicActivity pick = BookScreens.open(BasicActivity.class, "yomemory://ui/book_pick", null);
        assertTrue(BookScreens.awaitText(pick, "测试书：副标题").contains("测试书：副标题"));
    }

    @Test
    public void downloadPageOpensWithItsTitle() throws Exception {
        final BasicActivity download = BookScreens.open(BasicActivity.class,
                "yomemory://ui/book_download", null);
        assertTrue(BookScreens.awaitText(download, "下载书").contains("下载书"));
    }

    @Test
    public void detailsOfABookWithoutCoverShowItsInfo() throws Exception {
        final BasicActivity local = BookScreens.open(BasicActivity.class,
                "yomemory://ui/book_local?book=1", null);
        final List<String> texts = BookScreens.awaitText(local, "基本信息");
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("测试书：副标题", "测试作者", "基本信息", "封面")));
    }

    @Test
    public void editPageListsTheEditorsAndInfoEditorShowsTheTitles() throws Exception {
        final BasicActivity edit = BookScreens.open(BasicActivity.class,
                "yomemory://ui/book_edit?book=1", Intent.ACTION_EDIT);
        assertTrue(BookScreens.awaitText(edit, "编辑书籍信息").containsAll(
                java.util.Arrays.asList("编辑书籍信息", "编辑章节", "发布")));

        final BasicActivity info = BookScreens.open(BasicActivity.class,
                "yomemory://ui/book_info_edit?book=1", Intent.ACTION_EDIT);
        assertTrue(BookScreens.awaitText(info, "副标题").containsAll(java.util.Arrays.asList("测试书", "副标题")));
    }
}
