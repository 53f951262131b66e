/*
 * Passes a version, written as JSON and URI-encoded, in the version query parameter of
 * version_edit. The tests check the texts the screen shows and the model's load state for a
 * missing, a truncated and a complete value.
 */
package com.melvario.yomemory.common.ui.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.melvario.yomemory.common.app.SharedScreens;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.mvc.Model;
import org.robolectric.RobolectricTestRunner;

/** The version editor starts from the version its caller sends as JSON. */
@RunWith(RobolectricTestRunner.class)
public class VersionPageTest {

    /**
     * A complete version with sn 2, code, name, time 5 and desc; the screen test looks for sn
     * shown as the text "2" but does not check time.
     */
    private static final String VERSION = "{\"sn\":2,\"code\":\"v2\",\"name\":\"第二版\",\"time\":5,\"desc\":\"说明\"}";

    @Test
    public void showsTheSentVersion() throws Exception {
        // Uri.encode keeps the quotes, braces and commas of the JSON inside the single version
        // parameter.
        final Activity screen = SharedScreens.launch("yomemory://ui/version_edit?version=" + Uri.encode(VERSION));
        assertTrue(SharedScreens.texts(screen).containsAll(Arrays.asList("版本信息", "2", "v2", "第二版", "说明")));
    }

    @Test
    public void missingOrBrokenVersionIsInvalid() {
        // No version parameter gives INVALID, and so does the cut-off JSON; only the complete
        // value gives NORMAL.
        assertEquals(Model.LoadState.INVALID, new VersionModel(Uri.parse("yomemory://ui/version_edit")).getStatus());
        assertEquals(Model.LoadState.INVALID,
                new VersionModel(Uri.parse("yomemory://ui/version_edit?version=" + Uri.encode("{\"sn\":"))).getStatus());
        assertEquals(Model.LoadState.NORMAL,
                new VersionModel(Uri.parse("yomemory://ui/version_edit?version=" + Uri.encode(VERSION))).getStatus());
    }
}
