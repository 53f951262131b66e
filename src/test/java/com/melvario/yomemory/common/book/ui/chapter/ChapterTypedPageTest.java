/*
 * Adds a page of a template class through the chapter editor and that class's attribute editor,
 * and checks that the typed values are stored and shown. It also checks that a row in error keeps
 * the editor from saving anything. The helper type climbs from a row's label to the row that the
 * RecyclerView holds and sets that row's text field. The helper done presses the toolbar's done
 * item. Both helpers idle the main looper after acting, so the next step sees the change.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * A page of the book's template class (test template tpl/trip: 旅程 with 心情 and 预算), added
 * through the chapter editor and the class's NEW attribute editor, where the user types into the
 * rows and taps 完成 at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterTypedPageTest {

    @Test
    public void typedValuesOfANewPageAreStoredAndShown() throws Exception {
        final BookAccessor book = BookFixtures.createTemplateBook("trip");
        final FragmentActivity chapters = TagPhotoBook.open("book_chapter_edit");
        // The add button of row 0, the book's row, opens the type choice; picking type 1 starts
        // the attribute editor for a result.
        ChapterBooks.tap(chapters, 0, R.id.book_chapter_edit_PageItem_add);
        ChapterBooks.pick(1);
        // The test starts the recorded intent itself and later hands the editor's result back
        // through receiveResult, as the framework would.
        final ShadowActivity.IntentForResult request = shadowOf(chapters).getNextStartedActivityForResult();
        final FragmentActivity editor = TagPhotoBook.start(request.intent);
        type(editor, "心情", "开心");
        type(editor, "预算", "3000");
        done(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(chapters).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // Several idle passes let the chapter editor finish handling the result before its rows
        // are read.
        for (int i = 0; i < 4; i++) {
            TagPhotoBook.idle();
        }
        assertTrue(TagPhotoBook.texts(chapters).contains("旅程-1"));

        // Index 1 is the new page, after the book's root page. Its view must show both attribute
        // names and the values typed.
        final List<BookPage> pages = book.getBookConfig().getPageBook().search((String) null);
        final FragmentFactory.FragmentRequest view = book.getPageStore().createFragmentRequest(pages.get(1), true, false);
        final FragmentActivity page = ChapterBooks.open(view, Intent.ACTION_VIEW);
        assertTrue(TagPhotoBook.texts(page).containsAll(Arrays.asList("心情", "开心", "预算", "3000")));
    }

    @Test
    public void aRowInErrorIsNotSaved() throws Exception {
        final BookAccessor book = BookFixtures.createTemplateBook("trip");
        // The editor is opened directly in NEW mode for the trip class, without the chapter
        // editor.
        final FragmentActivity editor = TagPhotoBook.open("tag_attr_edit", "mode", "NEW", "type", "trip");
        type(editor, "心情", "平静");
        type(editor, "预算", "");
        // The sleep and idle give the error text 预算不能为空 time to appear before it is checked.
        Thread.sleep(600);
        TagPhotoBook.idle();
        assertTrue(TagPhotoBook.texts(editor).contains("预算不能为空"));
        done(editor);
        // With a row in error, done must not return RESULT_OK, and no trip object may be stored.
        assertNotEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(book.getBookConfig().getDefinitions().queryAll("trip").isEmpty());
    }

    /** Types into the text field of the row that the name heads. */
    private static void type(FragmentActivity editor, String name, String value) {
        View row = BookScreens.find(editor.getWindow().getDecorView(), name);
        // The label may be nested anywhere inside its row, so the walk stops at the view whose
        // parent is the RecyclerView.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        ((TextInputLayout) row.findViewById(R.id.text_input_layout)).getEditText().setText(value);
        TagPhotoBook.idle();
    }

    private static void done(FragmentActivity editor) {
        // Asserts that the done item was found and handled, then idles so that the result code is
        // set before the caller reads it.
        assertTrue(((Toolbar) editor.findViewById(R.id.activity_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_done, 0));
        TagPhotoBook.idle();
    }
}
