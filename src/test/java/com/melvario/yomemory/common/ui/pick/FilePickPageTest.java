/*
 * Builds a "pick" folder in the cache holding a.txt and b.gpx, then launches file_pick URIs that
 * set dir, accept_mode and suffix as query parameters. The tests check the model's current folder,
 * the file names shown, and the list's divider count after moving to the parent folder. One test
 * builds a FilePickModel straight from a URI with no screen, to check that an unknown mode makes
 * it INVALID.
 */
package com.melvario.yomemory.common.ui.pick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SharedScreens;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.mvc.Model;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file picker opens in the folder its caller names and lists what the caller accepts. */
@RunWith(RobolectricTestRunner.class)
public class FilePickPageTest {

    /**
     * mkdirs does nothing if the folder already exists, and each call rewrites both files with
     * their own names as content, so repeated calls give the same folder.
     */
    private static File folder() throws Exception {
        final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick");
        dir.mkdirs();
        for (String name : new String[]{"a.txt", "b.gpx"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(name.getBytes());
            }
        }
        return dir;
    }

    @Test
    public void opensTheCallersFolderWithItsFiles() throws Exception {
        final File dir = folder();
        final Activity screen = SharedScreens.launch("yomemory://ui/file_pick?dir=" + dir.getAbsolutePath());
        final FilePickPage page = SharedScreens.page(screen, R.id.basic_content);
        // The model's current folder is the one named by the dir parameter, not a default starting
        // folder.
        assertEquals(dir, ((FilePickModel) page.getModel()).getCurrentDir());
        assertTrue(SharedScreens.texts(screen).containsAll(java.util.Arrays.asList("a.txt", "b.gpx")));
    }

    @Test
    public void goingUpAFolderKeepsOneDividerPerRow() throws Exception {
        final Activity screen = SharedScreens.launch("yomemory://ui/file_pick?dir=" + folder().getAbsolutePath());
        // Moving to the parent rebuilds the list; settle lets the screen finish that work before
        // the divider count is read.
        screen.findViewById(R.id.file_pick_parent).performClick();
        SharedScreens.settle(screen);
        // A count of exactly 1 means the move did not add a second divider on top of the first.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.file_pick_result)).getItemDecorationCount());
    }

    @Test
    public void suffixFilterKeepsOnlyThoseFiles() throws Exception {
        final File dir = folder();
        // The suffix is given as upper-case GPX, yet b.gpx is expected to stay, so the test
        // expects suffix matching to ignore case.
        final List<String> texts = SharedScreens.texts(SharedScreens.launch(
                "yomemory://ui/file_pick?accept_mode=FILE&suffix=GPX&dir=" + dir.getAbsolutePath()));
        assertTrue(texts.contains("b.gpx"));
        assertFalse(texts.contains("a.txt"));
    }

    @Test
    public void unknownAcceptModeIsInvalid() {
        // ALL is not an accepted mode, and the model alone reaches INVALID from the URI.
        final FilePickModel model = new FilePickModel(Uri.parse("yomemory://ui/file_pick?accept_mode=ALL&suffix=gpx"));
        assertEquals(Model.LoadState.INVALID, model.getStatus());
    }
}
