/*
 * Extends the chapter viewer model with a FlagPair exposed through Flagged and an edit mode that
 * is NORMAL unless set otherwise.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;

public class ChapterEditModel extends BookChapterViewerModel implements Flagged {
    private final FlagPair editorModelPlug = new FlagPair();
    private ChapterEditMode chapterEditMode = ChapterEditMode.NORMAL;

    @Override
    public FlagPair getFlags() {
        return editorModelPlug;
    }

    public ChapterEditModel(@Nullable Uri uri) {
        super(uri);
        if (Model.LoadState.NEED_LOAD != getStatus()) {
            return;
        }
        // do nothing
    }

    @NonNull
    public ChapterEditMode getEditMode() {
        return chapterEditMode;
    }

    void setEditMode(ChapterEditMode editMode) {
        // Null maps back to NORMAL, so getEditMode never returns null; the setter is
        // package-private, so only classes in this package can switch to MOVE_PAGE.
        this.chapterEditMode = editMode == null ? ChapterEditMode.NORMAL : editMode;
    }

    public enum ChapterEditMode {
        NORMAL, MOVE_PAGE
    }
}
