/*
 * Gives day pages a shared loadData that loads the day into the model through DayPageLoader and
 * sets the model's load status. On success it calls the onDayLoaded hook before marking the status
 * NORMAL, and each path notifies views with "loadData".
 */
package com.melvario.yomemory.common.book.ui.day;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.BookPage;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.util.LogUtil;

/**
 * Day related page
 */
public abstract class DayRelatedPage<P extends BookPage, C extends BookAccessor, M extends BaseDayPage<P>, V extends FragmentView<M>>
        extends BookDependentPage<M, V> {
    @Override
    protected final void loadData() {
        M model = getModel();
        try {
            BookAccessor book = getBook();
            // A null result from the loader sets LOAD_FAILED_LOCAL and notifies right away; the
            // early return keeps the trailing notify from firing a second time.
            if (new DayPageLoader<P, BookAccessor>().loadPage(book, model) == null) {
                model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                notifyChange("loadData");
                return;
            } else {
                // Unchecked cast: a subclass's C must match the accessor getBook returns, or the
                // hook's use of it fails, and the catch below then reports a failed load.
                onDayLoaded((C) book);
            }
            model.setStatus(Model.LoadState.NORMAL);
        } catch (Exception e) {
            LogUtil.error(getPageName(), "load day related page failed: " + model.getPageId(), e);
            // Any exception, including one thrown by onDayLoaded, ends with LOAD_FAILED_LOCAL and
            // still reaches the notify below, so views always hear the outcome.
            if (Model.LoadState.LOAD_FAILED_LOCAL != model.getStatus()) {
                model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            }
        }
        notifyChange("loadData");
    }

    /**
     * Empty by default; it runs on every successful load, before the status becomes NORMAL.
     */
    protected void onDayLoaded(@NonNull C book) {

    }
}
