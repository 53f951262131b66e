/*
 * Builds the ordered list of page launchers that the day-structure viewer shows for a version 3
 * book. The inner adapter's createPages reads the enclosing viewer's owner pager and model. It
 * returns an empty list unless the pager has a toolbar and the model state is NORMAL, NEED_LOAD or
 * LOADING. Otherwise it appends up to five launchers in a fixed order: document, same-date, day
 * item, statistics and track. A launcher whose factory returns null is left out, so a page's
 * position in the list depends on which earlier pages were built.
 */
package com.melvario.yomemory.v3.book.ui.day;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.day.DayStructViewerPage;
import com.melvario.yomemory.common.book.ui.day.DayStructViewerView;
import com.melvario.yomemory.common.book.ui.day.FlingBorderDayPage;
import com.melvario.yomemory.common.book.ui.tag.detail.OwnerDetail;
import com.melvario.yomemory.common.book.ui.tag.detail.SameDateViewerPage;
import com.melvario.yomemory.v3.book.BookPage;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;

import java.util.ArrayList;
import java.util.List;

public class DayStructViewerV3 extends DayStructViewerView<BookPage, FlingBorderDayPage<BookPage>> {

    /**
     * Takes the V3 pager specifically; createPages later casts the viewer's owner back to
     * DayStructViewerPageV3.
     */
    DayStructViewerV3(@NonNull DayStructViewerPageV3 pager) {
        super(pager);
    }

    @Override
    protected DayStructViewAdapter createViewAdapter(
            @NonNull DayStructViewerPage<BookPage, ?, FlingBorderDayPage<BookPage>, ?>
                    pager) {
        // The adapter is an inner class so createPages can reach the enclosing viewer's getOwner
        // and getModel.
        return new DayStructViewAdapterV3(pager);
    }

    private class DayStructViewAdapterV3 extends DayStructViewAdapter {

        DayStructViewAdapterV3(
                @NonNull DayStructViewerPage<BookPage, ?, FlingBorderDayPage<BookPage>, ?>
                        pager) {
            super(pager);
        }

        @NonNull
        @Override
        protected List<ControllerLauncher> createPages() {
            // The capacity is only a starting size; up to five launchers may be added and the list
            // grows as needed.
            final List<ControllerLauncher> list = new ArrayList<>(4);
            final DayStructViewerPageV3 pager = (DayStructViewerPageV3) DayStructViewerV3.this.getOwner();
            // Without an owner pager, or a pager with no toolbar, no pages are built and the
            // adapter gets an empty list.
            if (pager == null) {
                return list;
            }
            if (pager.getToolbar() == null) {
                return list;
            }
            final BookAccessor bookAccessor = pager.getBook();
            final FlingBorderDayPage model = (FlingBorderDayPage) DayStructViewerV3.this.getModel();
            final Model.LoadState loadState = model.getStatus();
            if (Model.LoadState.NORMAL != loadState
                    && Model.LoadState.NEED_LOAD != loadState
                    && Model.LoadState.LOADING != loadState) {
                // only loaded or loading models get launchers
                return list;
            }

            {
                final ControllerLauncher item = createDocumentPage(model);
                if (null != item) {
                    list.add(item);
                }
            }

            {
                final Class<DynamicObject> dynamicClass = DynamicObject.class;
                // The same-date page is offered only when the page content is a DynamicObject; any
                // other content type skips this block.
                final MutableObject.MutableObjectHolder thisPage = ((BookPage) model.getPage()).getContent();
                if (dynamicClass.isInstance(thisPage)) {
                    final DynamicObject thisPageObject = (DynamicObject) thisPage;


                    final ControllerLauncher.Builder builder =
                            new ControllerLauncher.Builder();
                    builder.setArgumentsById(R.string.same_date_title);
                    builder.setControllerClass(SameDateViewerPage.class);
                    // The detail model gets the book id, this page's object, the model's shared
                    // object cache, a new empty list and the model's same-day value, and is
                    // launched in NORMAL state so it starts as already loaded.
                    builder.setModelWithMode(new OwnerDetail.PlainOwnerDetail(
                            true, model.getBookId(), thisPageObject,
                            model.objectCache, new ArrayList(),
                            null, null, null,
                            model.getSameDay()), Model.LoadState.NORMAL);
                    // The viewer is passed as the launcher's owner.
                    list.add(builder.build(DayStructViewerV3.this));
                }
            }

            {
                // A null result means no day item applies to this model, and nothing is added.
                final ControllerLauncher item = DayItemFactory.createItem(
                        DayStructViewerV3.this, bookAccessor, model, false);
                if (null != item) {
                    list.add(item);
                }
            }

            {
                final ControllerLauncher item = createStatPage(model);
                if (null != item) {
                    list.add(item);
                }
            }

            {
                final ControllerLauncher item = createTrackPage(bookAccessor, model);
                if (null != item) {
                    list.add(item);
                }
            }

            return list;
        }
    }
}
