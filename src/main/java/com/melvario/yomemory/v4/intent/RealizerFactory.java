/*
 * Singleton page registry for version 4 books that maps action ids to page classes and
 * string-resource labels. The page and day ids reuse the v3 day-structure viewer and editor pages,
 * and the route ids map to the shared route pages. Each edit action is registered through
 * PageActionBuilder with withParent naming the view action added just before it.
 * ObjectIntentFactory looks up "route_view" and "route_edit" here when opening a route.
 */
package com.melvario.yomemory.v4.intent;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.PageRegistry;
import com.melvario.yomemory.common.book.ui.route.RouteInfoEditPage;
import com.melvario.yomemory.common.book.ui.route.RouteListEditorPage;
import com.melvario.yomemory.common.book.ui.route.RouteMapPage;
import com.melvario.yomemory.common.book.ui.route.RoutePickPage;
import com.melvario.yomemory.common.book.ui.route.RouteViewerPage;
import com.melvario.yomemory.v3.book.ui.day.DayStructEditorPageV3;
import com.melvario.yomemory.v3.book.ui.day.DayStructViewerPageV3;
import com.melvario.yomemory.v4.book.config.BookFactory;

public class RealizerFactory extends PageRegistry<BookFactory> {

    private static RealizerFactory instance;

    private RealizerFactory(@NonNull BookFactory bookFactory) {
        super(bookFactory);

        // "page" and "day_view" both open DayStructViewerPageV3, under different ids and labels.
        addAction(
                "page", R.string.ui_page_view
                , DayStructViewerPageV3.class);
        // The parent id "page" refers to the action added just above.
        registerAction(new PageActionBuilder(
                "page_edit", R.string.ui_page_edit
                , DayStructEditorPageV3.class)
                .withParent("page"));
        addAction(
                "day_view", R.string.ui_day_view
                , DayStructViewerPageV3.class);
        registerAction(new PageActionBuilder(
                "day_edit", R.string.ui_day_edit
                , DayStructEditorPageV3.class)
                .withParent("day_view"));
        addAction(
                "route_list_edit", R.string.ui_route_list_edit
                , RouteListEditorPage.class);
        addAction(
                "route_view", R.string.ui_route_view
                , RouteViewerPage.class);
        // "route_edit" is the id ObjectIntentFactory requests when editing a route; its parent is
        // "route_view".
        registerAction(new PageActionBuilder(
                "route_edit", R.string.ui_route_edit
                , RouteInfoEditPage.class)
                .withParent("route_view"));
        addAction(
                "route_map", R.string.ui_route_map
                , RouteMapPage.class);
        addAction(
                "route_pick", R.string.ui_route_pick
                , RoutePickPage.class);
    }

    /**
     * The first call fixes the BookFactory; later arguments are ignored, and synchronization
     * prevents two instances.
     */
    public static synchronized RealizerFactory getInstance(
            @NonNull BookFactory bookFactory) {
        if (null == instance) {
            instance = new RealizerFactory(bookFactory);
        }
        return instance;
    }

    @NonNull
    @Override
    public String getName() {
        return "YomRealizerFactoryV4";
    }
}
