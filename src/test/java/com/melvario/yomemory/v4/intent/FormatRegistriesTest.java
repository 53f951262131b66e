package com.melvario.yomemory.v4.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.melvario.yomemory.common.app.ResolvedUrl;
import com.melvario.yomemory.v3.book.page.FormatBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A yomemory://ui link into a book finds its page in the registry of the book's format. */
@RunWith(RobolectricTestRunner.class)
public class FormatRegistriesTest {

    private static ResolvedUrl resolve(final String link, final boolean edit) {
        return ResolvedUrl.resolve(null, Uri.parse(link), edit);
    }

    @Test
    public void linksOpenThePagesOfTheBooksFormat() {
        FormatBooks.edit(4, 34);
        final ResolvedUrl route = resolve("yomemory://ui/route_view?book=34", false);
        assertEquals("route_view", ((ResolvedUrl.PageUrl) route).pageAction);
        assertEquals(34L, ((ResolvedUrl.PageUrl) route).params.getLong("book"));
        // format 3 books have no route pages
        FormatBooks.edit(3, 33);
        assertTrue(resolve("yomemory://ui/route_view?book=33", false) instanceof ResolvedUrl.ErrorUrl);
        // in edit mode a viewer's link opens the editor registered with it
        FormatBooks.edit(2, 32);
        assertEquals("day_edit", ((ResolvedUrl.PageUrl) resolve("yomemory://ui/day_view?book=32", true)).pageAction);
        assertEquals("page_edit", ((ResolvedUrl.PageUrl) resolve("yomemory://ui/page?book=33", true)).pageAction);
    }
}
