package com.melvario.yomemory.common.app;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scratch probe of the uisearch2 helper (deleted before the report). */
@RunWith(RobolectricTestRunner.class)
public class UisearchProbe {
    @Test
    public void probe() throws Exception {
        String links = System.getProperty("links", "client_search,client_search_result,client_search_map,tag_map,nearby,nearby_in_book,html,version_edit,file_pick,picture,page_animation,book_template_edit");
        for (String l : links.split(",")) {
            String link = l.contains("://") ? l : "yomemory://ui/" + l;
            System.out.println("=== " + link);
            try {
                Activity a = StartApp.launch(link);
                System.out.println("Screen: " + a.getClass().getName());
                if (a instanceof android.support.v4.app.FragmentActivity) {
                    System.out.println("Fragments: " + ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().getFragments());
                }
                for (String t : StartApp.visibleTexts(a.getWindow().getDecorView())) System.out.println("  " + t);
            } catch (Throwable e) {
                System.out.println("CRASH " + link);
                e.printStackTrace(System.out);
            }
        }
    }
}
