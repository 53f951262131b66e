/*
 * Builds the set of swipeable pages shown for one day. The view swaps in its own adapter, and that
 * adapter's createPages builds up to four launchers from the day model and the owning page's book.
 * The document page comes first. Rating, statistics and track pages follow in that order, each
 * only when its factory returns non-null. An empty list comes back when the owner or activity is
 * gone, or when the model is not in a normal, pending or loading state.
 */
package com.melvario.yomemory.v2.book.ui.day;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.day.DayStructViewerPage;
import com.melvario.yomemory.common.book.ui.day.DayStructViewerView;
import com.melvario.yomemory.common.book.ui.day.FlingBorderDayPage;
import com.melvario.yomemory.v2.book.BookPage;

import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;

import java.util.ArrayList;
import java.util.List;

public class DayStructViewerV2 extends DayStructViewerView<BookPage, FlingBorderDayPage<BookPage>> {

    /**
     * Makes the base view use the V2 adapter, which builds this view's own page list.
     */
    @Override
    protected DayStructViewAdapter createViewAdapter(@NonNull DayStructViewerPage<BookPage, ?,
            FlingBorderDayPage<BookPage>, ?> page) {
        return new DayStructViewAdapterV2(page);
    }

    /**
     * Takes only a DayStructViewerPageV2, which is what lets createPages cast getOwner() to that
     * type.
     */
    DayStructViewerV2(@NonNull DayStructViewerPageV2 page) {
        super(page);
    }

    private class DayStructViewAdapterV2 extends DayStructViewAdapter {
        DayStructViewAdapterV2(@NonNull DayStructViewerPage<BookPage, ?,
                FlingBorderDayPage<BookPage>, ?> page) {
            super(page);
        }

        @Override
        @NonNull
        @SuppressWarnings("ConstantConditions")
        protected List<ControllerLauncher> createPages() {
            //noinspection RedundantTypeArguments
            List<ControllerLauncher> pages = new ArrayList<ControllerLauncher>(4);
            // The cast holds because the constructor only accepts a DayStructViewerPageV2.
            final DayStructViewerPageV2 p = (DayStructViewerPageV2) getOwner();
            // An empty list rather than null is returned here and below to keep the @NonNull
            // contract.
            if (p == null) return pages;
            if (getActivity() == null) return pages;
            final BookAccessor book = p.getBook();

            final FlingBorderDayPage<BookPage> model = getModel();

            // Pages are still built while the day is NEED_LOAD or LOADING, so they exist before
            // data arrives; any other status, such as a failed load, yields no pages.
            if (Model.LoadState.NORMAL != model.getStatus()
                    && Model.LoadState.NEED_LOAD != model.getStatus()
                    && Model.LoadState.LOADING != model.getStatus())
                return pages;

            // The order of the add calls sets the order of pages; the document page is always
            // index 0 when pages are built.
            pages.add(createDocumentPage(model));

            ControllerLauncher ratingPage = DayRatingLauncher.buildRatingPage(DayStructViewerV2.this,
                    book, model, false);
            if (ratingPage != null)
                pages.add(ratingPage);

            ControllerLauncher statPage = createStatPage(model);
            if (statPage != null)
                pages.add(statPage);

            ControllerLauncher trackPage = createTrackPage(book, model);
            if (trackPage != null)
                pages.add(trackPage);

            return pages;
        }
    }
}
