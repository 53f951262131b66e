/*
 * Robolectric tests that both nearby pages, opened without location permission, stop in a local
 * load failure and show a permission prompt. Each test first checks that the link or page name
 * opened the expected page class, and then runs the shared check on the model status and the
 * screen texts.
 */
package com.melvario.yomemory.common.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.book.BookFixtures;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.robolectric.RobolectricTestRunner;

/** Nearby search, over all books and in one book, asks for the location first. */
@RunWith(RobolectricTestRunner.class)
public class NearbyPagesTest {

    private static void assertAsksForLocation(Activity screen) {
        final FragmentController<?, ?> page = SharedScreens.page(screen, R.id.basic_content);
        // LOAD_FAILED_LOCAL is the state expected when no location can be had.
        assertEquals(Model.LoadState.LOAD_FAILED_LOCAL, page.getModel().getStatus());
        // The texts must contain the nearby label and the permission prompt. Other texts on the
        // screen do not matter.
        assertTrue(SharedScreens.texts(screen).containsAll(Arrays.asList("附近", "需要定位权限")));
    }

    @Test
    public void nearbySearchWithoutLocationAsksForIt() throws Exception {
        // The book exists so that the failure comes from the missing location and not from an
        // empty library.
        BookFixtures.createLocalBook();
        final Activity screen = SharedScreens.launch("yomemory://ui/nearby");
        assertTrue(SharedScreens.page(screen, R.id.basic_content) instanceof NearbySearchMapPage);
        assertAsksForLocation(screen);
    }

    @Test
    public void nearbyInBookWithoutLocationAsksForIt() throws Exception {
        BookFixtures.createLocalBook();
        final Bundle args = new Bundle();
        args.putLong("book", BookFixtures.LOCAL_BOOK);
        final Activity screen = SharedScreens.openPage("nearby_in_book", args);
        assertTrue(SharedScreens.page(screen, R.id.basic_content) instanceof NearbyInBookPage);
        assertAsksForLocation(screen);
    }
}
