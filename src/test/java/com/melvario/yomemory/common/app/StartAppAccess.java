package com.melvario.yomemory.common.app;

import android.app.Activity;

import java.util.List;

/** Opens StartApp's launch and visible texts to tests of other packages. */
public class StartAppAccess {
    public static Activity launch(String link) throws Exception {
        return StartApp.launch(link);
    }

    public static List<String> texts(Activity a) {
        return StartApp.visibleTexts(a.getWindow().getDecorView());
    }
}
