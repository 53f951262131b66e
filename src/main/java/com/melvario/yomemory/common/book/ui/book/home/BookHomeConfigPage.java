/*
 * Controller page for choosing how a book's home is shown, pairing a BookHomeEditModel with a
 * BookHomeEditView. On load it reads the home page setting from the book's metadata and resolves
 * it. It keeps the result in the model only if the fragment factory accepts it as a pick URL;
 * otherwise it clears both the model value and the stored setting. The factory field is shared
 * with the view, which asks it for the editor fragment to preview.
 */
package com.melvario.yomemory.common.book.ui.book.home;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.ResolvedUrl;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.style.BookSettings;
import com.melvario.yomemory.v3.book.page.BookContext;

import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class BookHomeConfigPage extends AbsBookHomePage
        implements Marker2 {
    /**
     * Built around this page; BookHomeEditView reaches it through its owner to check readiness and
     * to fetch the current fragment.
     */
    final BookHomeFragmentFactory editorSwitcher = new BookHomeFragmentFactory<>(this);

    /*
     * ----------------------------------------------------------------------- Model/View
     * -----------------------------------------------------------------------
     */
    @Override
    @NonNull
    public StatefulModel createModel(Uri uri) {
        return newModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return newView();
    }

    @NonNull
    public BookHomeEditModel newModel(Uri uri) {
        return new BookHomeEditModel(uri);
    }

    public BookHomeEditView newView() {
        return new BookHomeEditView(this);
    }

    /*
     * ----------------------------------------------------------------------- Load Data
     * -----------------------------------------------------------------------
     */

    @Override
    protected void loadData() {
        // The model must already exist, since it is taken from the controller model and cast
        // before loading.
        BookHomeEditModel model = (BookHomeEditModel) this.getControllerModel();
        try {
            BookAccessor book = this.getBook();
            // Only BookContext books carry the metadata read here; any other accessor, including
            // null, marks the load as failed.
            if (!BookContext.class.isInstance(book)) {
                model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                return;
            }
            BookSettings bookSettings = ((BookContext) book).getMetadata();
            // A missing settings object or home page leaves the home URL untouched, and the load
            // succeeds.
            if (bookSettings != null && bookSettings.getBookHomePage() != null) {
                ResolvedUrl url =
                        ResolvedUrl.resolve(this, Uri.parse(bookSettings.getBookHomePage()), false);
                if (!editorSwitcher.isPickUrl(url)) {
                    // A URL the factory does not accept is removed from the model and from the
                    // settings.
                    model.setHomeUrl((ResolvedUrl) null);
                    bookSettings.setBookHomePage(null);
                    // After clearing, the load still fails if the factory reports it is not ready
                    // to show.
                    if (!editorSwitcher.isReadyToShow()) {
                        model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                        return;
                    }
                } else {
                    model.setHomeUrl(url);
                }
            }
            model.setStatus(Model.LoadState.NORMAL);
        } finally {
            // Placed in finally so listeners are notified on every exit, including the early
            // failure returns and any exception.
            this.notifyChange("loadData");
        }
    }

    /*
     * ----------------------------------------------------------------------- Toolbar
     * -----------------------------------------------------------------------
     */
    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.setTitle(R.string.book_home_edit_title);
        return true;
    }

    /*
     * ----------------------------------------------------------------------- Config
     * -----------------------------------------------------------------------
     */
    @Override
    @NonNull
    public String getPageName() {
        return "BookHomeConfig";
    }
}
