/*
 * Opens four screens through SharedScreens and checks what each shows or which load state it
 * reaches. The intro animation is started from the main activity. The html viewer is given a file
 * URL. The picture viewer is given an existing PNG and a path that doesn't exist. The renderer
 * editor is opened for the local book's marker renderer. The files the viewers load are written
 * into the application's cache folder, so each URL points at a real file.
 */
package com.melvario.yomemory.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.ui.animation.AnimationActivity;
import com.melvario.yomemory.common.ui.picture.PicturePage;
import com.melvario.yomemory.common.ui.renderer.RendererEditorPage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The intro animation, the html viewer, the picture viewer and a book's renderer editor. */
@RunWith(RobolectricTestRunner.class)
public class SharedViewerPagesTest {

    @Test
    public void introAnimationShowsTheAppsPages() throws Exception {
        // launch(null) opens the main activity; showIntroAnimation starts the intro from it, and
        // SharedScreens.next returns the activity that was started.
        final Activity main = SharedScreens.launch(null);
        YomApp.showIntroAnimation(main);
        final Activity intro = SharedScreens.next(main);
        assertTrue(intro instanceof AnimationActivity);
        // the pages turn by themselves: one of them is showing
        assertTrue(SharedScreens.texts(intro).get(0).matches("(?s).*(游记忆 1|录轨迹|318|珠峰|自己动手).*"));
    }

    @Test
    public void htmlViewerLoadsItsUrl() throws Exception {
        final File page = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
        try (FileOutputStream out = new FileOutputStream(page)) {
            // The page is written as UTF-8 bytes so the Chinese text is stored in a known
            // encoding.
            out.write("<p>你好</p>".getBytes("UTF-8"));
        }
        final String url = "file://" + page.getAbsolutePath();
        // The file URL is appended to the query unencoded, and the test expects the viewer to pass
        // exactly that string to its WebView.
        final Activity screen = SharedScreens.launch("yomemory://ui/html?url=" + url);
        assertEquals(url, shadowOf(findWebView(screen.getWindow().getDecorView())).getLastLoadedUrl());
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null. The loop
     * condition ends at once for any view that is not a ViewGroup.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void pictureViewerShowsAFileAndFailsOnAMissingOne() throws Exception {
        final File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A blank 4×4 bitmap compressed to PNG gives the viewer a file it can decode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // SharedScreens.page returns the fragment controller placed in the screen's basic_content
        // container.
        final PicturePage shown = SharedScreens.page(SharedScreens.launch(
                "yomemory://ui/picture?url=file://" + png.getAbsolutePath()), R.id.basic_content);
        assertEquals(Model.LoadState.NORMAL, shown.getModel().getStatus());
        final PicturePage missing = SharedScreens.page(SharedScreens.launch(
                "yomemory://ui/picture?url=file:///no/such.png"), R.id.basic_content);
        // A missing local file ends in LOAD_FAILED_LOCAL rather than a network failure state.
        assertEquals(Model.LoadState.LOAD_FAILED_LOCAL, missing.getModel().getStatus());
    }

    @Test
    public void rendererEditorOfABookWithoutMarkersIsEmpty() throws Exception {
        final Activity screen = openMarkerTemplateEditor();
        final FragmentController<?, ?> page = SharedScreens.page(screen, R.id.basic_content);
        assertTrue(page instanceof RendererEditorPage);
        // The freshly created local book has no markers, so the editor's model ends EMPTY instead
        // of NORMAL.
        assertEquals(Model.LoadState.EMPTY, page.getModel().getStatus());
    }

    /** Without the storage permission there is no template folder: 导入 says so and opens no picker. */
    @Test
    public void rendererImportWithoutStoragePermissionOpensNoPicker() throws Exception {
        final Activity screen = openMarkerTemplateEditor();
        final FragmentController<?, ?> page = SharedScreens.page(screen, R.id.basic_content);
        // performIdentifierAction returns true once the import item is found and handled; the next
        // assertion checks that handling it started no activity.
        assertTrue(page.getToolbar().getMenu().performIdentifierAction(R.id.menu_import, 0));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Opens the local book's marker template editor (book_template_edit). */
    private static Activity openMarkerTemplateEditor() throws Exception {
        // The local book must exist before its id is passed in the "book" argument; "renderer"
        // selects the marker renderer.
        BookFixtures.createLocalBook();
        final Bundle args = new Bundle();
        args.putLong("book", BookFixtures.LOCAL_BOOK);
        args.putString("renderer", "marker");
        return SharedScreens.openPage("book_template_edit", args);
    }
}
