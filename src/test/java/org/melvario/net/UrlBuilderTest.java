/*
 * Builds app links and HTTP links with UrlBuilder and reads their parts back through Uri, and
 * checks that an empty host is refused when the builder is created.
 */
package org.melvario.net;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Links such as yomemory://ui/... are built by UrlBuilder and read back by Uri. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UrlBuilderTest {
    @Test
    public void buildsPortPathQueryAndFragment() {
        // The title holds non-ASCII text, spaces and '&', so it must be encoded for
        // getQueryParameter to decode it unchanged.
        Uri uri = new UrlBuilder("yomemory", "ui").setPath("book_list")
                .addParam("title", "川藏 318 & more").toUri();
        assertEquals("yomemory", uri.getScheme());
        assertEquals("ui", uri.getHost());
        // With no port given, Uri reports -1.
        assertEquals(-1, uri.getPort());
        // setPath adds the leading slash.
        assertEquals("/book_list", uri.getPath());
        assertEquals("川藏 318 & more", uri.getQueryParameter("title"));

        Uri other = new UrlBuilder("http", "localhost", 8080).setPath("api").setFragment("top")
                .addParam("n", 2).toUri();
        // The port follows the host, and the fragment comes after the query.
        assertEquals("http://localhost:8080/api?n=2#top", other.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnEmptyHost() {
        new UrlBuilder("yomemory", "");
    }
}
