/*
 * Provides an abstract tabbed view for the day editor. Each model event marks the model shown,
 * clears its changes and refreshes the owner's toolbar title. The first event with an owner also
 * builds the subclass's adapter and attaches it to the pager. It keeps every tab offscreen,
 * enables swiping and links the tab strip. The inner adapter offers builders for the document,
 * statistics and track tabs.
 */
package com.melvario.yomemory.common.book.ui.day;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.ui.BookPageFactory;
import com.melvario.yomemory.common.ui.TabPagerController;

import org.melvario.model.Message2;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;
import org.melvario.ui.MvcPagerAdapter;
import org.melvario.ui.YoViewPager;

/**
 * day page editor view
 */
public abstract class DayStructEditorView<P extends BookPage, M extends BaseDayPage.EditableDayPage<P>>
        extends TabPagerController<M> {

    private DayStructEditAdapter adapter;

    /**
     * Returns the field, which is null until the first onModelEvent with an owner has built the
     * adapter.
     */
    @Override
    protected MvcPagerAdapter createAdapter() {
        return getEditAdapter();
    }

    protected DayStructEditorView(@NonNull DayStructEditorPage<P, ?, M, ?> owner) {
        super(owner);
    }

    protected DayStructEditAdapter getEditAdapter() {
        return adapter;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        DayStructEditorPage owner = this.getOwner();
        // Without an owner, the event is dropped before the model is touched, so its changes are
        // not cleared.
        if (owner == null) {
            return;
        }
        M m = getModel();
        m.markShown();
        // Changes are cleared on every event, not just the first.
        m.clearChanges();

        owner.updateToolbarTitle();

        // The adapter is built once; later events only mark, clear and retitle.
        if (adapter == null) {
            YoViewPager pager = getPager();
            TabLayout tabLayout = getTabLayout();
            adapter = createEditAdapter(owner);

            pager.setAdapter(adapter);
            // An offscreen limit equal to the tab count keeps every tab's page alive; with 3 tabs
            // no tab is ever torn down when swiping.
            pager.setOffscreenPageLimit(adapter.getCount());
            pager.setSwipeEnabled(true);
            tabLayout.setupWithViewPager(pager);
        }
    }

    protected abstract DayStructEditAdapter createEditAdapter(@NonNull DayStructEditorPage<P, ?, M, ?> owner);

    public abstract class DayStructEditAdapter extends MvcPagerAdapter {
        protected DayStructEditAdapter(DayStructEditorPage<P, ?, M, ?> owner) {
            super(owner.getContext(), owner.getChildFragmentManager());
        }

        /**
         * Builds a launcher for DayHtmlEditorPage that shares the given model and takes its title
         * argument from R.string.doc_view_title.
         */
        protected ControllerLauncher createDocumentPage(BaseDayPage<? extends BookPage> m) {
            ControllerLauncher.Builder lb = new ControllerLauncher.Builder<>();
            lb.setArgumentsById(R.string.doc_view_title);
            lb.setControllerClass(DayHtmlEditorPage.class);
            lb.setModel(m);
            return lb.build(DayStructEditorView.this);
        }

        @Nullable
        protected ControllerLauncher createStatPage(BaseDayPage<? extends BookPage> m) {
            return BookPageFactory.createTrackStatPage(
                    DayStructEditorView.this,
                    Message2.ofResId(R.string.day_attribute_stat),
                    m.getTrackOptions()
            );
        }

        @Nullable
        protected ControllerLauncher createTrackPage(@NonNull BookAccessor book, BaseDayPage<P> m) {
            P page = m.getPage();
            // Returns null when the book's page store has no entry for this page, so no map
            // launcher is built.
            if (book.getPageStore().findPageByPage(page) == null) {
                return null;
            }
            // The model is passed twice, along with the document's photos and its same-bound
            // objects.
            return BookPageFactory.createMapPage(
                    DayStructEditorView.this,
                    page, Message2.ofResId(R.string.ui_map_track),
                    book, m.getTagCache(),
                    null,
                    m, m, m.getDocument().getPhotos(), m.getSameBoundObjects()
            );
        }
    }
}
