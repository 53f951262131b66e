/*
 * Opens the book viewer, the book editor and the chapter editor from their URIs over a local book
 * made before each test. Each test waits for a known text to show, then checks which fragments the
 * screen holds and whether it is finishing. A URI naming a book that was not created, or no book
 * at all, is checked for its error text or for the screen finishing.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.melvario.yomemory.common.app.BasicActivity;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.common.book.ui.book.info.BookFrontCoverPage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening a book's pages to read or to edit, and its chapter editor. */
@RunWith(RobolectricTestRunner.class)
public class BookPagesActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with the local book newly created.
        BookFixtures.createLocalBook();
        // the shelf refreshes the install states that the book screens check on resume
        BookInstallManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
    }

    @Test
    public void viewerShowsTheChaptersAndTheFrontCover() throws Exception {
        final BookPagesViewActivity viewer = BookScreens.open(BookPagesViewActivity.class,
                "yomemory://ui/book?book=1", null);
        // Waiting for this text first means the fragment checks run only after the screen has
        // loaded.
        BookScreens.awaitText(viewer, "测试书");
        assertFalse(viewer.isFinishing());
        assertTrue(hasFragment(viewer.getSupportFragmentManager().getFragments(), BookChapterViewerPage.class));
        assertTrue(hasFragment(viewer.getSupportFragmentManager().getFragments(), BookFrontCoverPage.class));
    }

    @Test
    public void viewerOfAMissingBookShowsTheOpenError() throws Exception {
        // Sequence 77 names a book that setUp never creates; the text the wait returns has to
        // contain the open-error message.
        final BookPagesViewActivity viewer = BookScreens.open(BookPagesViewActivity.class,
                "yomemory://ui/book?book=77", null);
        assertTrue(BookScreens.awaitText(viewer, "打开书籍失败").contains("打开书籍失败"));
    }

    @Test
    public void editorPutsTheChaptersInTheDrawerAndLeavesWithoutABook() throws Exception {
        // The editor is opened with the edit action, as its page expects.
        final BookPagesEditActivity editor = BookScreens.open(BookPagesEditActivity.class,
                "yomemory://ui/book_edit?book=1", Intent.ACTION_EDIT);
        BookScreens.awaitText(editor, "测试书");
        assertFalse(editor.isFinishing());
        assertTrue(hasFragment(editor.getSupportFragmentManager().getFragments(), BookChapterViewerPage.class));

        // A book_edit URI with no book parameter leaves the editor finishing as soon as it is
        // opened.
        assertTrue(BookScreens.open(BookPagesEditActivity.class, "yomemory://ui/book_edit",
                Intent.ACTION_EDIT).isFinishing());
    }

    @Test
    public void chapterEditorOpensOnTheBook() throws Exception {
        // The chapter editor has no activity of its own here: a BasicActivity hosts it, and the
        // page comes from the URI.
        final BasicActivity chapters = BookScreens.open(BasicActivity.class,
                "yomemory://ui/book_chapter_edit?book=1", Intent.ACTION_EDIT);
        BookScreens.awaitText(chapters, "编辑章节");
        assertTrue(hasFragment(chapters.getSupportFragmentManager().getFragments(), BookChapterEditorPage.class));
        assertFalse(chapters.isFinishing());
    }

    /**
     * Returns on the first match and false for an empty list; isInstance also matches subclasses,
     * and a null entry never matches because isInstance(null) is false.
     */
    private static boolean hasFragment(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return true;
            }
        }
        return false;
    }
}
