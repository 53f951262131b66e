/*
 * Provides an abstract tabbed view for a day viewer page. While the model is on its first show, a
 * model event sets up the pager. Setup sets the toolbar title, creates the subclass's adapter,
 * keeps every tab offscreen and links the tab strip. It binds swipe handling only when the model
 * holds a fragment request. Later events only recompute the tab strip's visibility. The inner
 * adapter offers builders for the document, statistics and track tabs.
 */
package com.melvario.yomemory.common.book.ui.day;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.ui.BookPageFactory;
import com.melvario.yomemory.common.ui.TabPagerController;
import com.melvario.yomemory.common.util.SwipeUtil;

import org.melvario.model.Message2;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;
import org.melvario.ui.MvcPagerAdapter;
import org.melvario.ui.YoViewPager;

/**
 * day page viewer view
 */
public abstract class DayStructViewerView<P extends BookPage, M extends FlingBorderDayPage<P>>
        extends TabPagerController<M> {
    private DayStructViewAdapter adapter;

    /**
     * Returns the field, which stays null until setupPager has built the adapter.
     */
    @Override
    protected MvcPagerAdapter createAdapter() {
        return getEditAdapter();
    }

    protected DayStructViewerView(@NonNull DayStructViewerPage<P, ?, M, ?> owner) {
        super(owner);
    }

    protected DayStructViewAdapter getEditAdapter() {
        return adapter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onModelEvent(Model.BaseEvent event) {
        // The first event with an attached owner builds the pager and marks the model shown. Later
        // events only refresh tab visibility, so the set of tabs is fixed after the first setup.
        if (getModel().isFirstShow()) {
            setupPager();
            // The adapter stays null when setupPager returned for lack of an owner; the model then
            // stays first-show, so a later event retries the setup.
            if (adapter != null) {
                getModel().markShown();
            }
        } else {
            // Uses the adapter that an earlier setup built.
            updateTabVisibility();
        }
    }

    private void setupPager() {
        final DayStructViewerPage owner = getOwner();
        if (owner == null) {
            return;
        }

        final M m = getModel();

        Toolbar toolbar = owner.getToolbar();
        if (toolbar != null) {
            toolbar.setTitle(m.getPage().getTitle());
        }

        adapter = createViewAdapter(owner);
        YoViewPager pager = getPager();
        TabLayout tabLayout = getTabLayout();

        // The offscreen limit equals the tab count, so every tab's page stays alive.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);
        pager.setSwipeEnabled(true);

        tabLayout.setupWithViewPager(pager);

        // Only a model created through DayStructViewerPage's argument builder carries a request;
        // swipes on such a pager are reported to the owner's onPageSelected.
        if (m.getFlingToBorderModelPlug().getRequest() != null) {
            SwipeUtil.bindSwipeToPager(pager, new SwipeUtil.SwipeListener() {
                @Override
                public void onSwipe(int selectedPageIndex) {
                    owner.onPageSelected(selectedPageIndex);
                }
            });
        }

        // The tab strip is hidden for zero or one tab; for example, 1 tab gives GONE and 2 tabs
        // give VISIBLE.
        if (adapter.getCount() <= 1) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateTabVisibility() {
        TabLayout tabLayout = this.getTabLayout();
        if (adapter.getCount() <= 1) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    protected abstract DayStructViewAdapter createViewAdapter(@NonNull DayStructViewerPage<P, ?, M, ?> owner);

    public abstract class DayStructViewAdapter extends MvcPagerAdapter {
        public DayStructViewAdapter(@NonNull DayStructViewerPage<P, ?, M, ?> owner) {
            super(owner.getContext(), owner.getChildFragmentManager());
        }

        /**
         * The document tab is built by the factory from the model's book, page and document.
         */
        protected ControllerLauncher createDocumentPage(@NonNull BaseDayPage<P> m) {
            return BookPageFactory.createControllerPage(
                    DayStructViewerView.this, Message2.ofResId(R.string.diary_title), m.getBook(), m
                            .getPage(), m.getDocument(), false
            );
        }

        @Nullable
        protected ControllerLauncher createStatPage(@NonNull BaseDayPage<? extends BookPage> m) {
            return BookPageFactory.createTrackStatPage(
                    DayStructViewerView.this,
                    Message2.ofResId(R.string.day_attribute_stat),
                    m.getTrackOptions()
            );
        }

        @Nullable
        protected ControllerLauncher createTrackPage(@NonNull BookAccessor book, @NonNull BaseDayPage<P> m) {
            P page = m.getPage();
            // Returns null when the book's page store has no entry for this page.
            if (book.getPageStore().findPageByPage(page) == null) {
                return null;
            }
            // Passes the same-day objects from getSameDay, where the editor view passes the
            // model's same-bound objects.
            return BookPageFactory.createMapPage(
                    DayStructViewerView.this,
                    page, Message2.ofResId(R.string.ui_map_track), book, m.getTagCache(), null,
                    m, m, m.getDocument().getPhotos(),
                    m.getSameDay().getSameDayObjects()
            );
        }
    }
}
