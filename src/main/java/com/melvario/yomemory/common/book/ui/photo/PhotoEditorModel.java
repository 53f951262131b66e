/*
 * Photo list model that also carries a FlagPair exposed through Flagged.getFlags. The pair is
 * created once per model and getFlags always returns that same instance. Both constructors pass
 * straight to PhotoListModel.
 */
package com.melvario.yomemory.common.book.ui.photo;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;

import java.util.List;

import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;

public class PhotoEditorModel extends PhotoListModel
        implements Flagged {

    private final FlagPair editorModelPlug = new FlagPair();

    @Override
    public FlagPair getFlags() {
        return editorModelPlug;
    }

    public PhotoEditorModel(Uri uri) {
        super(uri);
    }

    public PhotoEditorModel(boolean test, long photoId, @NonNull List<PhotoBookItem> photoBookItems) {
        super(test, photoId, photoBookItems);
    }
}
