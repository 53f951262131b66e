/*
 * Page for picking a book from the installed set. It creates a BookStatusPicker model and a
 * BookPickListView view. loadData refreshes BookInstallManager, then sets the model to EMPTY or
 * NORMAL depending on whether the picker lists any books by status, and then notifies observers.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.ui.pick.AbstractPickPage;

import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

/**
 * 书籍选择任务
 * Pick book task
 */
public class BookPickPage
        extends AbstractPickPage {
    /* ************************************************************ *
     * init methods
     * ************************************************************ */

    @NonNull
    @Override
    public StatefulModel createModel(final Uri savedState) {
        // The model is built by createPickItemFor, so overriding that method changes the model
        // this page uses.
        return createPickItemFor(savedState);
    }

    @NonNull
    public BookStatusPicker createPickItemFor(final Uri savedState) {
        return new BookStatusPicker(savedState);
    }

    /* ************************************************************ *
     * engine methods
     * ************************************************************ */

    @Override
    protected void loadData() {
        // The cast relies on createModel having produced a BookStatusPicker.
        final BookStatusPicker model = (BookStatusPicker) getModel();

        // The refresh runs before the emptiness check so that the load state reflects the current
        // install state.
        BookInstallManager.getInstance().refresh(getContext(), false);

        if (model.getBooksByStatus().isEmpty()) {
            model.setStatus(Model.LoadState.EMPTY);
        }
        else {
            model.setStatus(Model.LoadState.NORMAL);
        }
        notifyChange("loadData");
    }

    /* ************************************************************ *
     * view methods
     * ************************************************************ */

    @Override
    public ModelHost createMvcView() {
        return createPickAdapter();
    }

    public BookPickListView createPickAdapter() {
        return new BookPickListView(this);
    }

    @Override
    @NonNull
    public String getPageName() {
        return "BookPick";
    }

    @Override
    protected String getExitTitle() {
        return null;
    }

    @Override
    protected String getExitMessage() {
        return null;
    }
}
