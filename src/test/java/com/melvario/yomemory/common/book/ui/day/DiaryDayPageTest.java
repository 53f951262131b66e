package com.melvario.yomemory.common.book.ui.day;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.melvario.yomemory.common.app.BasicActivity;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.doc.YmdPreviewPage;
import com.melvario.yomemory.common.util.UrlUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.addon.TimeAddon;
import org.melvario.app.ViewRegistry;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The day page of a diary book: a diary object saved with its time, as the attribute editor
 * saves it, then made a page, shows on the day page that the page's link opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryDayPageTest {

    /** 2023-11-14 12:34:56 (UTC): the same day from UTC-12 to UTC+11. */
    private static final long TIME = 1699965296000L;

    @Test
    public void diaryPageShowsOnItsDayPage() throws Exception {
        final BookPage page = diaryPage();

        final FragmentActivity day = TagPhotoBook.open("day_view", "page", String.valueOf(page.getObject().getId()));
        // the day's date heads the page, and the diary's attributes show with its time
        assertTrue(TagPhotoBook.texts(day).containsAll(Arrays.asList(
                "2023-11-14", "日记", "天气", "晴",
                new SimpleDateFormat("yyyy-MM-dd H:mm:ss", Locale.getDefault()).format(new Date(TIME)))));
    }

    @Test
    public void leavingTheDayEditorDestroysItsWebViews() throws Exception {
        final Bundle args = new Bundle();
        args.putLong("book", BookFixtures.LOCAL_BOOK);
        args.putString("page", String.valueOf(diaryPage().getObject().getId()));
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentFactory.startPageIntent(null, host, "day_edit", args, Intent.ACTION_EDIT, 0);
        final ActivityController<BasicActivity> editor = Robolectric.buildActivity(BasicActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // the day's document, and the preview of the document editor that opens below it
        final ViewRegistry views = editor.get().getViewRegistry();
        for (int i = 0; i < 50 && views.getView(YmdPreviewPage.class.getName()) == null; i++) {
            TagPhotoBook.idle();
        }
        final WebView document = (WebView) views.getView(DayHtmlEditorPage.class.getName());
        final WebView preview = (WebView) views.getView(YmdPreviewPage.class.getName());
        assertNotNull(document);
        assertNotNull(preview);

        editor.pause().stop().destroy();
        assertTrue(shadowOf(document).wasDestroyCalled());
        assertTrue(shadowOf(preview).wasDestroyCalled());
    }

    /** A diary object saved with its time, as the attribute editor saves it, then made a page. */
    private static BookPage diaryPage() throws Exception {
        final BookAccessor book = BookFixtures.createDiaryBook();
        final YoClass diary = book.getRootNode().findClass("diary");
        final DynamicObject object = diary.buildSnapshot();
        object.setValue("weather", "晴");
        ((TimeAddon) diary.findAddon(TimeAddon.CODE)).writeValue(object, TIME);
        assertTrue(book.getBookConfig().getCache().saveObject(object));
        final BookPage page = book.getPageStore().createPage("日记", null, "", 0,
                UrlUtil.buildObjectUrl(book.getBook(), object));
        assertNotNull(page);
        return page;
    }
}
