/*
 * Sets up the tabs of the route viewer the first time a model event arrives while the page exists:
 * a map tab always, plus a statistics tab when BookPageFactory supplies one. The pager adapter is
 * created lazily inside onModelEvent and then returned by createAdapter, so createAdapter yields
 * null until that first event. The tab strip is hidden when there is only one page, and swipes at
 * the pager's edges are passed to the page only when the model's fling request is set.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.BookPageFactory;
import com.melvario.yomemory.common.ui.TabPagerController;
import com.melvario.yomemory.common.util.SwipeUtil;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.Message2;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;
import org.melvario.ui.MvcPagerAdapter;
import org.melvario.ui.YoViewPager;

public class RouteViewerTabs extends TabPagerController<RouteViewerModel> {
    private RouteTabsAdapter adapter;

    public RouteViewerTabs(@NonNull FragmentController<RouteViewerModel, ?> controller) {
        super(controller);
    }

    @Override
    protected MvcPagerAdapter createAdapter() {
        // This is null until onModelEvent has built the adapter.
        return adapter;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        final RouteViewerPage page = (RouteViewerPage) getOwner();
        if (page == null) {
            return;
        }
        final RouteViewerModel model = getModel();
        // The adapter being null marks the first handled event; later events change nothing here,
        // so the pages are built once from the model as it was at that moment.
        if (adapter == null) {
            adapter = new RouteTabsAdapter(page);
            final YoViewPager pager = getPager();
            final TabLayout tabLayout = getTabLayout();
            pager.setAdapter(adapter);
            pager.setSwipeEnabled(true);
            // Using the page count as the offscreen limit keeps every tab alive instead of
            // recreating it on each switch.
            pager.setOffscreenPageLimit(adapter.getCount());
            tabLayout.setupWithViewPager(pager);
            // Swipe handling is bound only when a fling request is present; the swipe direction is
            // then forwarded to the page.
            if (model.getFlingToBorderModelPlug().getRequest() != null) {
                SwipeUtil.bindSwipeToPager(pager, new SwipeUtil.SwipeListener() {
                    @Override
                    public void onSwipe(int direction) {
                        page.postFragmentEvent(direction);
                    }
                });
            }

            // With a single page, for example when no statistics launcher was created, the tab
            // strip is hidden.
            if (adapter.getCount() <= 1) {
                tabLayout.setVisibility(View.GONE);
            }
        }
    }

    private class RouteTabsAdapter extends MvcPagerAdapter {
        public RouteTabsAdapter(@NonNull RouteViewerPage page) {
            super(page.getContext(), page.getChildFragmentManager());
        }

        @Override
        @NonNull
        protected List<ControllerLauncher> createPages() {
            // Capacity 2 covers the map tab and the optional statistics tab; a missing owner
            // yields an empty list and so no tabs.
            final List<ControllerLauncher> list = new ArrayList<>(2);
            final RouteViewerPage page = (RouteViewerPage) RouteViewerTabs.this.getOwner();
            if (page == null) return list;
            final RouteViewerModel model = (RouteViewerModel) page.getControllerModel();
            ControllerLauncher.Builder builder = new ControllerLauncher.Builder<>();
            builder.setArgumentsById(R.string.ui_route_map);
            builder.setControllerClass(RouteMapPage.class);
            // The map tab gets a new RouteEditModel built from the viewer model's book, target
            // info and route, with true passed as its first argument.
            builder.setModel(new RouteEditModel(true, model.getBook(), model.getTargetInfo(), model.getRoute()));
            list.add(builder.build(RouteViewerTabs.this));

            // BookPageFactory may return null, and then only the map tab is added.
            ControllerLauncher launcher = BookPageFactory.createRouteStatPage(RouteViewerTabs.this,
                    Message2.ofResId(R.string.day_attribute_stat), model.getRoute())
                    ;
            if (launcher != null) {
                list.add(launcher);
            }
            return list;
        }
    }


}
