/*
 * Base class for rating pages tied to a book: it sets the toolbar title from the model and loads
 * the page's object and its ratings. loadData fills the model's object from the book's V4 database
 * when the model has none. It then runs the common RatingLoader and this package's RatingLoader in
 * turn, sets NORMAL only when both succeed and LOAD_FAILED_LOCAL otherwise, and on every path
 * notifies one change.
 */
package com.melvario.yomemory.v4.book.ui.rating;

import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.v4.book.config.BookContext;

import org.melvario.model.MutableObject;
import org.melvario.util.ObjectUtils;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;

public abstract class RatingPageV4<M extends RatingPageModel, V extends FragmentView<M>>
        extends BookDependentPage<M, V> {

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        // Uses the model's page title when it is non-empty and otherwise the overall-rating
        // string; it returns true in both cases.
        String pageTitle = ((RatingPageModel) getControllerModel()).getPageTitle();
        if (!ObjectUtils.isEmpty((CharSequence) pageTitle)) {
            toolbar.setTitle(pageTitle);
        } else {
            toolbar.setTitle(R.string.rating_overall_name);
        }
        return true;
    }

    void scheduleEvent() {
        // Does nothing until the page has a toolbar.
        Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        RatingPageModel model = (RatingPageModel) getControllerModel();
        java.lang.String pageTitle = model.getPageTitle();
        if (!ObjectUtils.isEmpty((CharSequence) pageTitle)) {
            toolbar.setTitle(pageTitle);
            return;
        }
        // Unlike the menu setup, this tries the text of the model's object before falling back to
        // the overall-rating string.
        java.lang.String tagText = TagUtils.toText(model.getObject());
        if (ObjectUtils.isEmpty((CharSequence) tagText)) {
            toolbar.setTitle(R.string.rating_overall_name);
        } else {
            toolbar.setTitle(tagText);
        }
    }

    @Override
    protected void loadData() {
        RatingPageModel model = (RatingPageModel) getControllerModel();
        BookContext book = (BookContext) getBook();
        boolean success = true;
        // The object is fetched only when the model lacks one, so a model that already holds an
        // object keeps it.
        if (model.isObjectNull()) {
            MutableObject.MutableObjectHolder item = book.getDbManagerV4().find(model.getDescriptor());
            if (item == null) {
                model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                notifyChange("loadData");
                return;
            }
            model.accept(item);
        }
        // The || short-circuits: when the common loader fails, this package's loader is never
        // called.
        if (!com.melvario.yomemory.common.book.ui.rating.RatingLoader.loadRating(book, model) || !RatingLoader.loadRating(getContext(), model)) {
            success = false;
        }
        if (success) {
            model.setStatus(Model.LoadState.NORMAL);
        } else {
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        }
        notifyChange("loadData");

    }

}
