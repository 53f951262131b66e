/*
 * Adds a day page through the chapter editor in two book formats. For format 3 it saves a template
 * into the book that gives a diary class with the Time ability and makes diary the default page
 * type. It then picks the second type from the book row's add menu and fills in the editor that
 * starts for a result. That result is handed back to the chapter screen by hand, and the test
 * checks the day in the chapter list and in the page's own view. For format 2 the same pick leads
 * straight to the date dialog, and the stored page's start time is compared with the picked day.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.DatePicker;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookSaver;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.v3.book.page.FormatBooks;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A day page added through the chapter editor's 日记 type: in format 3 the diary class's NEW editor,
 * whose 时间 row takes the picked day; in format 2 the day dialog. The day is stored and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterDayPageTest {

    @Test
    public void theDayPickedForADayPageIsStoredAndShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The format 3 book's sequence is ChapterBooks.base plus 3.
        final BookAccessor book3 = ChapterBooks.create(3);
        final String template = FormatBooks.template("day3", "tag.json",
                "{\"formatVersion\":{\"sn\":3,\"code\":\"3\"},\"editVersion\":{\"sn\":1,\"code\":\"0.1.0\"},"
                        + "\"clazz\":{\"diary\":{\"name\":\"日记\",\"abilities\":[\"Time\"]}}}",
                "book_config.json", "{\"default_page_type\":\"diary\"}");
        // The template's objects are saved before the book config that names diary as the default
        // page type.
        final BookSaver saver = book3.getStore().getOwner().getTaskFactory();
        saver.saveObjects(book3.getBookConfig(), template);
        saver.saveBookConfig(book3.getBook(), template, book3.getBookConfig());
        BookFactory.releaseBook(ChapterBooks.sequence(3));
        final FragmentActivity chapters = ChapterBooks.open(ChapterBooks.sequence(3), "book_chapter_edit",
                Intent.ACTION_EDIT);
        ChapterBooks.tap(chapters, 0, R.id.book_chapter_edit_PageItem_add);
        // Item 1 is the second entry in the type menu; ChapterBooks uses item 0 for a plain page.
        ChapterBooks.pick(1);
        // Robolectric only records the for-result start, so the editor is built from the recorded
        // intent rather than launched.
        final ShadowActivity.IntentForResult request = shadowOf(chapters).getNextStartedActivityForResult();
        final FragmentActivity editor = TagPhotoBook.start(request.intent);
        // the 时间 row's edit button, then the day in its dialog
        editor.findViewById(R.id.tag_attr_edit_btn).performClick();
        TagPhotoBook.idle();
        pickDay();
        // performIdentifierAction returns true only if the done item was handled, so the assertion
        // checks that the editor accepted the save.
        assertTrue(((Toolbar) editor.findViewById(R.id.activity_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_done, 0));
        TagPhotoBook.idle();
        // Robolectric does not pass results between activities, so the editor's result intent is
        // delivered to the chapter screen here, matched by the request's intent.
        shadowOf(chapters).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // Four idle passes, the same count ChapterBooks.confirm uses to let the list reload.
        for (int i = 0; i < 4; i++) {
            TagPhotoBook.idle();
        }
        // The chapter list shows the day with a zero-padded month, while the page view below shows
        // it as 2024-2-10.
        assertTrue(TagPhotoBook.texts(chapters).contains("2024-02-10"));
        final BookAccessor opened = BookFactory.openBookContext(ChapterBooks.sequence(3));
        // search with null gives every page; index 1 is the added day page, after the page the new
        // book already has, as the format 2 count of two below confirms.
        final FragmentActivity view = ChapterBooks.open(opened.getPageStore().createFragmentRequest(
                opened.getBookConfig().getPageBook().search((String) null).get(1), true, false), Intent.ACTION_VIEW);
        assertTrue(TagPhotoBook.texts(view).toString().contains("时间, 2024-2-10"));

        final BookAccessor book2 = ChapterBooks.create(2);
        final FragmentActivity chapters2 = ChapterBooks.open(ChapterBooks.sequence(2), "book_chapter_edit",
                Intent.ACTION_EDIT);
        ChapterBooks.tap(chapters2, 0, R.id.book_chapter_edit_PageItem_add);
        // In format 2 the same menu pick opens the date dialog directly, without an editor.
        ChapterBooks.pick(1);
        pickDay();
        for (int i = 0; i < 4; i++) {
            TagPhotoBook.idle();
        }
        final List<BookPage> pages = book2.getBookConfig().getPageBook().search((String) null);
        assertEquals(2, pages.size());
        // GregorianCalendar months start at 0, so (2024, 1, 10) is 10 February 2024 at midnight in
        // the default time zone, the same day updateDate(2024, 1, 10) picks.
        assertEquals(new GregorianCalendar(2024, 1, 10).getTimeInMillis(),
                book2.getPageStore().getPageBounds(pages.get(1)).getStart().longValue());
    }

    /** Picks 2024-02-10 in the date dialog that is shown and confirms it. */
    private static void pickDay() {
        // The latest dialog is cast to AlertDialog, so if any other kind of dialog is showing, the
        // cast throws.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        BookScreens.find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2024, 1, 10);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TagPhotoBook.idle();
    }
}
