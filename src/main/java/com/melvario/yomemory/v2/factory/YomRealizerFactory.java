/*
 * Lazily created singleton page registry that binds four v2 actions to viewer and editor pages:
 * day_view and page open the viewer, while day_edit and page_edit open the editor with those
 * viewer actions as their parents.
 */
package com.melvario.yomemory.v2.factory;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.PageRegistry;
import com.melvario.yomemory.v2.book.config.BookModuleV2;
import com.melvario.yomemory.v2.book.ui.day.DayStructEditorPageV2;
import com.melvario.yomemory.v2.book.ui.day.DayStructViewerPageV2;

public class YomRealizerFactory extends PageRegistry<BookModuleV2> {

    private static YomRealizerFactory instance;

    private YomRealizerFactory(@NonNull final BookModuleV2 bookModule) {
        super(bookModule);

        addAction("day_view", R.string.ui_day_view, DayStructViewerPageV2.class);
        // withParent links by action ID string, so renaming day_view or page must be matched here.
        registerAction(new PageActionBuilder("day_edit", R.string.ui_day_edit, DayStructEditorPageV2.class)
            .withParent("day_view"));
        addAction("page", R.string.ui_page_view, DayStructViewerPageV2.class);
        registerAction(new PageActionBuilder("page_edit", R.string.ui_page_edit, DayStructEditorPageV2.class)
            .withParent("page"));
    }

    /**
     * Synchronized lazy creation; only the first bookModule is used, and later arguments are
     * ignored.
     */
    public synchronized static YomRealizerFactory getInstance(@NonNull final BookModuleV2 bookModule) {
        if (null == instance) {
            instance = new YomRealizerFactory(bookModule);
        }
        return instance;
    }

    @NonNull
    @Override
    public String getName() {
        return "YomRealizerFactoryV2";
    }
}
