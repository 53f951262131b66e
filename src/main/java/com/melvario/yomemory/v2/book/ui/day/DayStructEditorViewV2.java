/*
 * Builds the ordered list of launchers for the sub-pages of the day struct editor. The document
 * page comes first, then the native editor page, then rating, statistics and track pages when each
 * can be built. Every launcher except the rating page is given the editable copy of the model. The
 * list is empty when there is no owning DayRelatedPage, or when the model is in any state other
 * than normal, needing load or loading.
 */
package com.melvario.yomemory.v2.book.ui.day;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.day.BaseDayPage.EditableDayPage;
import com.melvario.yomemory.common.book.ui.day.DayRelatedPage;
import com.melvario.yomemory.common.book.ui.day.DayStructEditorPage;
import com.melvario.yomemory.common.book.ui.day.DayStructEditorView;
import com.melvario.yomemory.v2.book.BookPage;

import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;
import org.melvario.ui.ControllerLauncher.Builder;

/**
 * Edit body list.
 */
public class DayStructEditorViewV2 extends
        DayStructEditorView<BookPage, EditableDayPage<BookPage>> {

    DayStructEditorViewV2(@NonNull DayStructEditorPageV2 controller) {
        super(controller);
    }

    @Override
    protected DayStructEditorView<BookPage, EditableDayPage<BookPage>>.DayStructEditAdapter createEditAdapter(
            @NonNull DayStructEditorPage<BookPage, ?, EditableDayPage<BookPage>, ?> controller) {
        return new DayStructEditAdapterV2(controller);
    }

    private class DayStructEditAdapterV2
            extends DayStructEditorView<BookPage, EditableDayPage<BookPage>>.DayStructEditAdapter {
        DayStructEditAdapterV2(
                DayStructEditorPage<BookPage, ?, EditableDayPage<BookPage>, ?> controller) {
            super(controller);
        }

        @Override
        @NonNull
        protected List<ControllerLauncher> createPages() {
            // Without an owning page there is no book to read from, so no pages are offered.
            final DayRelatedPage manager = (DayRelatedPage)DayStructEditorViewV2.this.getOwner();
            if (manager == null) { return new ArrayList<>(); }

            final List<ControllerLauncher> list = new ArrayList<>(4);

            final BookAccessor book = manager.getBook();
            final EditableDayPage<BookPage> editor = DayStructEditorViewV2.this
                    .getModel();
            EditableDayPage<BookPage> modelE = editor.toEditable();

            Builder b;

            // Any other load state returns the still-empty list, so nothing is built for that
            // model.
            if (Model.LoadState.NORMAL != editor.getStatus()
                    && Model.LoadState.NEED_LOAD != editor.getStatus()
                    && Model.LoadState.LOADING != editor.getStatus()) { return list; }

            // The document page is always the first entry.
            list.add(createDocumentPage(modelE));

            {
                // The native editor page shares modelE with the document page and is titled by
                // diary_item_title.
                b = new Builder<>();
                b.setArgumentsById(R.string.diary_item_title);
                b.setControllerClass(DayNativeEditorPageV2.class);
                b.setModel(modelE);
                list.add(b.build(DayStructEditorViewV2.this));
            }

            // The rating page is built from the original model rather than modelE, in edit mode;
            // it is null, and skipped, when the book has no rating items configured for book
            // pages.
            final ControllerLauncher rl = DayRatingLauncher.buildRatingPage(
                    DayStructEditorViewV2.this, book, editor, true);
            if (rl != null) {
                list.add(rl);
            }

            // Statistics and track pages are appended only when their builders return a launcher.
            final ControllerLauncher sl = createStatPage(modelE);
            if (sl != null) {
                list.add(sl);
            }

            final ControllerLauncher tl = createTrackPage(book, modelE);
            if (tl != null) {
                list.add(tl);
            }

            return list;
        }
    }
}
