/*
 * Supplies the page list of the structured day editor. DayStructEditItems.createPages reads the
 * book from the owning DayStructEditorPageV3 and the day from this body's model. It then builds
 * launchers in a fixed order: the document page; for DynamicObject content, a tag attribute editor
 * and a same-date editor; and then, each only when non-null, a rating page from DayItemFactory, a
 * stat page and a track page.
 */
package com.melvario.yomemory.v3.book.ui.day;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.day.BaseDayPage;
import com.melvario.yomemory.common.book.ui.day.DayStructEditorPage;
import com.melvario.yomemory.common.book.ui.day.DayStructEditorView;
import com.melvario.yomemory.common.book.ui.tag.detail.OwnerDetail;
import com.melvario.yomemory.common.book.ui.tag.detail.SameDateEditorPage;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailModel;
import com.melvario.yomemory.common.book.ui.tag.edit.TagAttrEditPage;
import com.melvario.yomemory.common.book.ui.tag.edit.TagEditFragment;
import com.melvario.yomemory.v3.book.BookPage;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;

public class DayStructEditorBody extends
        DayStructEditorView<BookPage, BaseDayPage.EditableDayPage<BookPage>> {

    /**
     * Constructor.
     *
     * @param parentLoader parent loader
     */
    protected DayStructEditorBody(@NonNull final DayStructEditorPageV3 parentLoader) {
        // The parent page is the DayStructEditorPageV3 that creates this body in createMvcView.
        super(parentLoader);
    }

    @Override
    protected DayStructEditAdapter createEditAdapter(
            @NonNull final DayStructEditorPage<BookPage, ?, BaseDayPage.EditableDayPage<BookPage>, ?> loader) {
        // The adapter is an inner instance, so it can read this body's owner and model when it
        // builds pages.
        return new DayStructEditItems(loader);
    }

    /**
     * A non-static inner class, so it can reach DayStructEditorBody.this for the owner, the model
     * and the launcher build context.
     */
    private class DayStructEditItems extends DayStructEditorView<BookPage,
            BaseDayPage.EditableDayPage<BookPage>>.DayStructEditAdapter {

        DayStructEditItems(
                final DayStructEditorPage<BookPage, ?, BaseDayPage.EditableDayPage<BookPage>, ?> parentLoader) {
            super(parentLoader);
        }

        @NonNull
        @Override
        protected List<ControllerLauncher> createPages() {
            // With no owner there is no book to read, so the list is empty.
            final DayStructEditorPageV3 view = (DayStructEditorPageV3) DayStructEditorBody.this.getOwner();
            if (view == null) {
                return new ArrayList<>();
            }
            // The capacity is only a starting size; the list can reach six entries: document,
            // attribute, same-date, rating, stat and track.
            final List<ControllerLauncher> entries = new ArrayList<>(4);
            final BookAccessor book = view.getBook();
            final BaseDayPage.EditableDayPage<BookPage> day =
                    DayStructEditorBody.this.getModel();
            // The editable copy feeds the stat and track pages; the document page gets its own
            // toEditable result.
            final BaseDayPage.EditableDayPage<BookPage> editable = day.toEditable();
            // Pages are built only in the NORMAL, NEED_LOAD or LOADING states; in any other state
            // the list returned is still empty.
            if (Model.LoadState.NORMAL != day.getStatus() && Model.LoadState.NEED_LOAD != day.getStatus()
                    && Model.LoadState.LOADING != day.getStatus()) {
                return entries;
            }
            // The document page is always first whenever pages are built at all.
            entries.add(createDocumentPage(day.toEditable()));

            // Only dynamic-object content gets the attribute and same-date editors; other content
            // skips straight to the rating page.
            if (DynamicObject.class.isInstance(day.getPage().getContent())) {
                final DynamicObject object = (DynamicObject) day.getPage().getContent();
                final ControllerLauncher.Builder launcherBuilder = new ControllerLauncher.Builder<>();
                launcherBuilder.setArgumentsByName(DrawableFactory.resolve(object.getObject().getEntity().getNameDesc()));
                launcherBuilder.setControllerClass(TagAttrEditPage.class);
                // The tag editor model shares the day's book id, object cache, route and track
                // options, so its tag lookups go through the same cache as the day.
                final TagDetailModel.TagDetailEditorModel model = new TagDetailModel.TagDetailEditorModel(true, day.getBookId(),
                        object, day.objectCache, day.getRoute(), day.getTrackOptions(), null);
                launcherBuilder.setModel(new TagEditFragment(model));
                entries.add(launcherBuilder.build(DayStructEditorBody.this));

                final ControllerLauncher.Builder sameBuilder = new ControllerLauncher.Builder<>();
                sameBuilder.setArgumentsById(R.string.same_date_title);
                sameBuilder.setControllerClass(SameDateEditorPage.class);
                // The same-date editor starts from an empty object list and the day's same-day
                // data, and it is launched with its model already in NORMAL state.
                sameBuilder.setModelWithMode(new OwnerDetail.EditableOwnerDetail(true, day.getBookId(),
                        object, day.objectCache, new ArrayList<DynamicObject>(), null, null, null,
                        day.getSameDay()), Model.LoadState.NORMAL);
                entries.add(sameBuilder.build(DayStructEditorBody.this));
            }

            // Passes editMode true; the result is null when the book has no default page type or
            // the content's type does not match it.
            final ControllerLauncher o = DayItemFactory.createItem(DayStructEditorBody.this, book, day,
                    true);
            if (o != null) {
                entries.add(o);
            }
            // Each optional page is added only when its factory returns one, so the order of those
            // present stays fixed.
            final ControllerLauncher s = createStatPage(editable);
            if (s != null) {
                entries.add(s);
            }
            final ControllerLauncher t = createTrackPage(book, editable);
            if (t != null) {
                entries.add(t);
            }
            return entries;
        }
    }
}
