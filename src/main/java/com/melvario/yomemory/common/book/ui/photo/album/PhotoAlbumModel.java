/*
 * Adds a FlagPair to the photo album model so it satisfies Flagged; each model keeps its own pair
 * for its whole lifetime.
 */
package com.melvario.yomemory.common.book.ui.photo.album;

import android.net.Uri;
import android.support.annotation.Nullable;

import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;

public class PhotoAlbumModel extends PhotoAlbumBase implements Flagged {
    private final FlagPair editorModelPlug = new FlagPair();

    protected PhotoAlbumModel(@Nullable final Uri param) {
        super(param);
    }

    @Override
    public FlagPair getFlags() {
        return editorModelPlug;
    }
}
