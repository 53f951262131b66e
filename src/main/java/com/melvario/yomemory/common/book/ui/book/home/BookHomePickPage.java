/*
 * Page for picking a book home. It acts as a pick controller whose model is a
 * BookHomePickController and whose view is a BookHomePickDelegate. Loading only marks the model
 * normal and notifies listeners.
 */
package com.melvario.yomemory.common.book.ui.book.home;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.ui.pick.PickController;

import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class BookHomePickPage
        extends AbsBookHomePage
        implements PickController<String, BookHomePickController>, Marker2 {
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
    public BookHomePickController newModel(Uri uri) {
        return new BookHomePickController(uri);
    }

    public BookHomePickDelegate newView() {
        return new BookHomePickDelegate(this);
    }

    /*
     * ----------------------------------------------------------------------- Load Data
     * -----------------------------------------------------------------------
     */

    @Override
    protected void loadData() {
        ((BookHomePickController) this.getControllerModel()).setStatus(Model.LoadState.NORMAL);
        this.notifyChange("loadData");
    }

    /*
     * ----------------------------------------------------------------------- Config
     * -----------------------------------------------------------------------
     */
    @Override
    @NonNull
    public String getPageName() {
        return "BookHomePick";
    }

    @Override
    public void notifyChanged() {
        // Each change notification builds a fresh factory for this page instead of keeping one in
        // a field, then calls isReadyToShow on it.
        new BookHomeFragmentFactory<>(this).isReadyToShow();
    }
}
