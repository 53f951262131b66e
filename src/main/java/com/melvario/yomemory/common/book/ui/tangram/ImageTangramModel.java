/*
 * Holds the state that ImageTangramView reads on each model event: which book item to show, and
 * whether edit mode is on. Edit mode starts off, so the remove box stays hidden until it is
 * enabled.
 */
package com.melvario.yomemory.common.book.ui.tangram;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.FileBookItem;

import org.melvario.mvc.ViewModel;

public class ImageTangramModel extends ViewModel {
    private FileBookItem imageFile;
    private boolean editMode = false;

    public FileBookItem getImageFile() {
        return imageFile;
    }

    public void setImageFile(@NonNull final FileBookItem imageFile) {
        this.imageFile = imageFile;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
