/*
 * Shows a book's chapter list without editing: it creates a BookChapterViewerModel and presenter,
 * fills the model with the page book's search results in loadData, and notifies the view. Showing
 * a page records a tracking event and posts a BookFlagHolder on the event bus. The page is
 * registered on that bus only between onResume and onPause. The toolbar gets no menu.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.ui.holder.BookFlagHolder;

import java.util.List;

import org.simple.eventbus.EventBus;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

/**
 * Page for viewing the chapters of a book.
 */
public class BookChapterViewerPage extends BookDependentPage {

    @NonNull
    @Override
    public StatefulModel createModel(final Uri input) {
        // The class extends the raw BookDependentPage, so later model reads cast getModel() back
        // to BookChapterViewerModel.
        return createViewerModel(input);
    }

    @Override
    public ModelHost createMvcView() {
        return createRenderer();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @NonNull
    @Override
    public final String getPageName() {
        return "BookChapterViewer";
    }

    @NonNull
    public BookChapterViewerModel createViewerModel(final Uri input) {
        return new BookChapterViewerModel(input);
    }

    public BookChapterViewerPresenter createRenderer() {
        return new BookChapterViewerPresenter(this);
    }

    @Override
    protected void loadData() {
        try {
            // A null search term through the String overload, matching the editor page's query.
            final List pages = getBook().getBookConfig().getPageBook()
                    .search((String) null);
            ((BookChapterViewerModel) getModel()).setPages(pages);
            ((BookChapterViewerModel) getModel()).setStatus(Model.LoadState.NORMAL);
        } catch (final Exception e) {
            ((BookChapterViewerModel) getModel()).setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        }
        // Called after both success and LOAD_FAILED_LOCAL so the view picks up the new status.
        notifyChange("loadData");
    }

    /**
     * Returns false when there is no host activity; otherwise it tracks the event, posts a
     * BookFlagHolder for the page with a false flag to bus subscribers, and returns true.
     */
    boolean showPage(@NonNull final BookPage page) {
        @Nullable final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return false;
        }
        YomApp.getApp().getDataStore().trackEventWithParams(activity, "BookChapterViewer.showPage", null);
        final BookFlagHolder holder = new BookFlagHolder(page, false);
        EventBus.getDefault().post(holder);
        return true;
    }

    /**
     * Only records a tracking event, and does nothing without a host activity.
     */
    void showPageInMap(@NonNull final BookPage page) {
        @Nullable final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        YomApp.getApp().getDataStore().trackEventWithParams(activity, "BookChapterViewer.showPageInMap", null);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        // Returning false leaves the toolbar without a menu.
        return false;
    }
}
