package com.melvario.yomemory.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.database.Author;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** libYoMemoryJni as the app loads it: the app's names and two distinct author ids (the missing key: BookInstallTest). */
@RunWith(RobolectricTestRunner.class)
public class CutilTest {

    @Test
    public void nativeNamesAndAuthorIds() {
        assertEquals("游记忆", Cutil.getInstance().getAppName());
        assertEquals(Cutil.getInstance().getWorkDir(), YomApp.getApp().getServerUrl());
        assertNotEquals(Author.SYSTEM, Author.LOCAL);
    }
}
