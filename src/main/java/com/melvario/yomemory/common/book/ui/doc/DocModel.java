/*
 * Holds the state for a page that shows or edits one document: an optional title and, once loaded,
 * the DocumentBook, with the load status inherited from AttributiveObjectPageModel. Both
 * constructors are private, so only the nested Viewer and Editor can create it, and Editor also
 * exposes a FlagPair through Flagged. A model built from a Uri takes its title from the query and
 * has no document yet. One built with a document starts NORMAL and one built without starts
 * NEED_LOAD, and loadDocument then fills the document in and moves the status on.
 */
package com.melvario.yomemory.common.book.ui.doc;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.document.AttributiveObjectPageModel;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Model;

public abstract class DocModel extends AttributiveObjectPageModel {

    static final int PHOTO_CHANGED_TAG = 1;

    static final int IMAGE_CHANGED_TAG = 2;

    private String title;

    @Nullable
    private DocumentBook document;

    /**
     * The title comes from the Uri's title query parameter; a null Uri, or one without that
     * parameter, leaves title null, and document stays null either way.
     */
    private DocModel(@Nullable Uri uri) {
        super(uri);
        if (null != uri) {
            title = uri.getQueryParameter("title");
        }
    }

    private DocModel(boolean isNew, @NonNull EncryptedBook book,
                     @NonNull MutableObject.MutableObjectHolder objectHolder,
                     @Nullable String title, @Nullable DocumentBook document) {
        super(isNew, book, objectHolder);
        this.title = title;
        this.document = document;
        // A missing document leaves the model in NEED_LOAD; a supplied one makes it NORMAL
        // straight away.
        if (null == document) {
            setStatus(Model.LoadState.NEED_LOAD);
        } else {
            setStatus(Model.LoadState.NORMAL);
        }
    }

    /**
     * Looks up the page stored for the model's object and checks it with verifyObject before
     * accepting it. There are three outcomes: no page sets EMPTY and returns null; a failed check
     * sets LOAD_FAILED_LOCAL with the verify-failed title, message and blocked icon and returns
     * null; a good page is stored on the model, which becomes NORMAL, and the page is also
     * returned.
     */
    @Nullable
    static DocumentBook loadDocument(@NonNull BookAccessor book, @NonNull DocModel model) {
        DocumentBook document = book.getPageStore().findPageFor(model.getObject());
        if (null == document) {
            model.setStatus(Model.LoadState.EMPTY);
            return null;
        } else if (!book.verifyObject(document, null)) {
            // Verify failed
            model.setState(Model.LoadState.LOAD_FAILED_LOCAL,
                    Message2.ofResId(R.string.book_object_verify_failed_title),
                    Message2.ofResId(R.string.book_object_verify_failed_message),
                    DrawableDescriptor.fromResource(ThumbnailUtil.blockedAppIcon));
            return null;
        }
        model.setDocument(document);
        model.setStatus(Model.LoadState.NORMAL);
        return document;
    }

    public DocumentBook getDocument() {
        return document;
    }

    public String getTitle() {
        return title;
    }

    public void setDocument(@NonNull DocumentBook document) {
        this.document = document;
    }

    public static class Viewer extends DocModel {

        public Viewer(@Nullable Uri uri) {
            super(uri);
        }

        public Viewer(boolean isNew, @NonNull EncryptedBook book,
                      @NonNull MutableObject.MutableObjectHolder objectHolder,
                      @Nullable DocumentBook document) {
            this(isNew, book, objectHolder, null, document);
        }

        public Viewer(boolean isNew, @NonNull EncryptedBook book,
                      @NonNull MutableObject.MutableObjectHolder objectHolder,
                      @Nullable String title, @Nullable DocumentBook document) {
            super(isNew, book, objectHolder, title, document);
        }

    }

    /**
     * The FlagPair is created once per model and returned by getFlags, so every caller reads and
     * changes the same flags.
     */
    public static class Editor extends DocModel implements Flagged {

        private final FlagPair editorModelPlug = new FlagPair();

        public Editor(@Nullable Uri uri) {
            super(uri);
        }

        public Editor(boolean isNew, @NonNull EncryptedBook book,
                      @NonNull MutableObject.MutableObjectHolder objectHolder,
                      @Nullable DocumentBook document) {
            this(isNew, book, objectHolder, null, document);
        }

        public Editor(boolean isNew, @NonNull EncryptedBook book,
                      @NonNull MutableObject.MutableObjectHolder objectHolder,
                      @Nullable String title, @Nullable DocumentBook document) {
            super(isNew, book, objectHolder, title, document);
        }

        @Override
        public FlagPair getFlags() {
            return editorModelPlug;
        }
    }

}
