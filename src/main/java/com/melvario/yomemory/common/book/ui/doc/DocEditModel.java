/*
 * A document editor model that adds one fixed flag, inDocEditor, to everything DocModel.Editor
 * already holds; the flag is chosen at construction and afterwards only read through
 * isInDocEditor.
 */
package com.melvario.yomemory.common.book.ui.doc;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.document.DocumentBook;

import org.melvario.model.MutableObject;

public class DocEditModel extends DocModel.Editor {

    /**
     * Final, so it cannot change after construction; the Uri constructor always sets it to false.
     */
    private final boolean inDocEditor;

    public DocEditModel(@Nullable Uri uri) {
        super(uri);
        inDocEditor = false;
    }

    public DocEditModel(boolean isNew, boolean inDocEditor, @NonNull EncryptedBook book,
                        @NonNull MutableObject.MutableObjectHolder objectHolder,
                        @Nullable DocumentBook document) {
        super(isNew, book, objectHolder, document);
        this.inDocEditor = inDocEditor;
    }

    /**
     * Same as the four-argument form, but also passes an explicit title up to DocModel.
     */
    public DocEditModel(boolean isNew, boolean inDocEditor, @NonNull EncryptedBook book,
                        @NonNull MutableObject.MutableObjectHolder objectHolder,
                        @Nullable String title, @Nullable DocumentBook document) {
        super(isNew, book, objectHolder, title, document);
        this.inDocEditor = inDocEditor;
    }

    public boolean isInDocEditor() {
        return inDocEditor;
    }
}
