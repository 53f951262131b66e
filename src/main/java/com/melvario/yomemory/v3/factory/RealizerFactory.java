/*
 * Holds one shared registry of UI actions for v3 books, created on first request from the factory
 * given then, with the constructor registering four page actions under fixed names and string
 * resources.
 */
package com.melvario.yomemory.v3.factory;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.PageRegistry;
import com.melvario.yomemory.v3.book.page.BookFactoryV3;
import com.melvario.yomemory.v3.book.ui.day.DayStructEditorPageV3;
import com.melvario.yomemory.v3.book.ui.day.DayStructViewerPageV3;

public class RealizerFactory extends PageRegistry<BookFactoryV3> {

    private static RealizerFactory instance;

    /**
     * Later calls return the first instance and ignore their factory argument.
     */
    public static synchronized RealizerFactory getInstance(@NonNull final BookFactoryV3 factory) {
        if (instance == null) {
            instance = new RealizerFactory(factory);
        }
        return instance;
    }

    @NonNull
    @Override
    public String getName() {
        return "YomRealizerFactoryV3";
    }

    /**
     * YomRealizerFactory constructor.
     */
    private RealizerFactory(@NonNull final BookFactoryV3 factory) {
        super(factory);
        // Viewing actions "page" and "day_view" both open DayStructViewerPageV3, and their edit
        // actions both open DayStructEditorPageV3.
        addAction("page", R.string.ui_page_view, DayStructViewerPageV3.class);
        // Built with PageActionBuilder so "page_edit" is linked to the "page" action through
        // withParent, added just before it.
        registerAction(
                new PageActionBuilder("page_edit", R.string.ui_page_edit,
                        DayStructEditorPageV3.class).withParent("page"));
        addAction("day_view", R.string.ui_day_view, DayStructViewerPageV3.class);
        // Likewise "day_edit" is tied to "day_view" as its parent.
        registerAction(
                new PageActionBuilder("day_edit", R.string.ui_day_edit,
                        DayStructEditorPageV3.class).withParent("day_view"));
    }

}
