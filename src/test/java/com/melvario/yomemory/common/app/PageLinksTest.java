package com.melvario.yomemory.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.common.book.ui.book.BookshelfActivity;
import com.melvario.yomemory.v3.book.page.FormatBooks;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's pages start one another with implicit EDIT and PICK intents on yomemory://ui links, and
 * a .ymb file is opened with a VIEW intent on its file:// link: each reaches the activity that
 * routes it, from where a user taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

    /** An installed book's sequence. */
    private static final long BOOK = 5L;

    private BookAccessor book;

    @Before
    public void setUp() {
        book = FormatBooks.edit(4, BOOK);
        BookInstallManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
    }

    /** The shelf opens the book's editor, whose 编辑书籍信息 opens the info editor (EDIT). */
    @Test
    public void editLinksOpenTheBookEditorAndItsInfoEditor() throws Exception {
        final BookshelfActivity shelf = BookScreens.open(BookshelfActivity.class, "yomemory://ui/book_list", null);
        BookNavigator.openBookEdit(null, shelf, BOOK);
        final Activity edit = SharedScreens.next(shelf);
        edit.findViewById(R.id.book_info_edit).performClick();
        final Activity info = SharedScreens.next(edit);
        assertEquals("book_info_edit", info.getIntent().getData().getPath().substring(1));
        assertTrue(SharedScreens.texts(info).toString(), SharedScreens.texts(info).contains("测试书4"));
    }

    /** The editor's 样式 picks a CSS file in the file picker, which hands it back to the book (PICK). */
    @Test
    public void pickLinkOpensTheFilePickerAndItsChoiceComesBack() throws Exception {
        final File css = new File(Environment.getExternalStorageDirectory(), "style.css");
        try (FileOutputStream out = new FileOutputStream(css)) {
            out.write("p { color: red; }".getBytes());
        }
        final Activity edit = BookScreens.open(BasicActivity.class, "yomemory://ui/book_edit?book=" + BOOK,
                Intent.ACTION_EDIT);
        edit.findViewById(R.id.book_edit_css).performClick();
        final Intent request = shadowOf(edit).getNextStartedActivity();
        assertEquals(BasicActivity.class.getName(), edit.getPackageManager().resolveActivity(request, 0).activityInfo.name);
        // started on a copy: Robolectric writes the class into the intent it is given, and the
        // result is matched to the request as sent
        final Activity pick = SharedScreens.settle(
                Robolectric.buildActivity(BasicActivity.class, new Intent(request)).setup().get());
        assertTrue(SharedScreens.texts(pick).toString(), SharedScreens.texts(pick).contains("style.css"));
        // a user taps the file's box, then done
        final ArrayList<View> names = new ArrayList<>();
        pick.getWindow().getDecorView().findViewsWithText(names, "style.css", View.FIND_VIEWS_WITH_TEXT);
        View row = names.get(0);
        while (row.findViewById(R.id.file_pick_DirItem_radio) == null) {
            row = (View) row.getParent();
        }
        tap(row.findViewById(R.id.file_pick_DirItem_radio));
        ((Toolbar) pick.findViewById(R.id.activity_toolbar)).getMenu().performIdentifierAction(R.id.menu_done, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        assertTrue(book.getBook().getCssFile() > 0);
    }

    private static void tap(View view) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A file manager's VIEW of a downloaded .ymb file reaches the shelf, with the file to install (file). */
    @Test
    public void fileLinkOfABookOpensTheShelfToInstallIt() throws Exception {
        final File ymb = new File(Environment.getExternalStorageDirectory(), "trip.ymb");
        try (FileOutputStream out = new FileOutputStream(ymb)) {
            out.write("book".getBytes());
        }
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(ymb));
        final String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name;
        assertEquals(WelcomeActivity.class.getName(), name);
        final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, view).setup().get();
        final Activity shelf = SharedScreens.next(welcome);
        assertTrue(shelf instanceof BookshelfActivity);
        assertEquals(ymb.getAbsolutePath(), shelf.getIntent().getData().getQueryParameter("install"));
    }

    /** A downloaded package whose name has more dots (a version) is opened the same way. */
    @Test
    public void fileLinkOfADottedPackageNameReachesTheApp() {
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "lijiang-v1.0.ymb")));
        assertEquals(WelcomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
    }
}
