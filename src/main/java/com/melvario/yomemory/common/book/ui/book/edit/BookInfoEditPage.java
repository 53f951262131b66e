/*
 * Lets the user edit three text attributes of the current book, the title, subtitle and
 * description, each through a dialog of BookAttributeEditor. Each dialog gets its own
 * BookAttrEditCallback, which reads and writes one attribute. The shared onAttrChanged marks the
 * activity result OK and refreshes the view after a change.
 */
package com.melvario.yomemory.common.book.ui.book.edit;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.ui.book.BookHome;
import com.melvario.yomemory.common.book.ui.book.BookHome.EditorBookHome;

import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

/**
 * Book Info Edit Page (View of MVC)
 */
public class BookInfoEditPage extends BookDependentPage implements Marker2 {

    private BookAttributeEditor attrEditor = new BookAttributeEditor(this);

    private BookAttrEditCallback titleEdit = new BookAttrEditCallback() {

        @Override
        String getAttrValue(@NonNull EncryptedBook book) {
            return book.getTitle();
        }

        @Override
        public void setAttrValue(@NonNull EncryptedBook book, @NonNull String value) {
            book.setTitle(value);
        }
    };

    /**
     * This callback reads and writes the book's subtitle; it is the one editAuthor passes to the
     * subtitle dialog.
     */
    private BookAttrEditCallback authorEdit = new BookAttrEditCallback() {

        @Override
        String getAttrValue(@NonNull EncryptedBook book) {
            return book.getSubTitle();
        }

        @Override
        public void setAttrValue(@NonNull EncryptedBook book, @NonNull String value) {
            book.setSubTitle(value);
        }
    };

    /**
     * Reads and writes the book's description; editPublisher passes it to the description dialog.
     */
    private BookAttrEditCallback publisherEdit = new BookAttrEditCallback() {

        @Override
        String getAttrValue(@NonNull EncryptedBook book) {
            return book.getDescription();
        }

        @Override
        public void setAttrValue(@NonNull EncryptedBook book, @NonNull String value) {
            book.setDescription(value);
        }
    };

    /** {@inheritDoc} */
    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return createEditor(uri);
    }

    /** {@inheritDoc} */
    @Override
    public ModelHost createMvcView() {
        return createState();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.setTitle(R.string.book);
        return true;
    }

    @Override
    protected void loadData() {
        // Unlike BookEditPage, no book access is attempted here: the state is set to NORMAL
        // unconditionally and the view is notified.
        BookHome.EditorBookHome home = (BookHome.EditorBookHome) getControllerModel();
        home.setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    @NonNull
    public BookHome.EditorBookHome createEditor(Uri uri) {
        return new EditorBookHome(uri);
    }

    public BookInfoEditView createState() {
        return new BookInfoEditView(this);
    }

    void editTitle() {
        attrEditor.showTitleDialog(titleEdit);
    }

    void editAuthor() {
        attrEditor.showSubtitleDialog(authorEdit);
    }

    void editPublisher() {
        attrEditor.showDescDialog(publisherEdit);
    }

    /**
     * An inner class, so every callback is bound to this page through the base constructor and can
     * reach getActivity and notifyChange of the enclosing page.
     */
    abstract class BookAttrEditCallback extends BookAttrEditBase {

        protected BookAttrEditCallback() {
            super(BookInfoEditPage.this);
        }

        @Override
        protected void onAttrChanged(@NonNull EncryptedBook book,
                                     @NonNull String oldValue, @NonNull String newValue) {
            BookFactory.Store.getBookDir(book, false);
            // Setting RESULT_OK tells the activity that started this screen that a book attribute
            // changed; the view is then told to refresh.
            getActivity().setResult(Activity.RESULT_OK);
            notifyChange("BookAttrEditCallback.onValueChanged");
        }
    }

    @NonNull
    @Override
    public String getPageName() {
        return "BookInfoEdit";
    }
}
