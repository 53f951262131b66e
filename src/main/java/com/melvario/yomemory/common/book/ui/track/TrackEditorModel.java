/*
 * Edit-state model for a single new route that reports TRACK as its GPS service type and exposes
 * its own flag pair, which the Flagged interface makes reachable to callers holding only that
 * interface.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.ui.gps.GpsObjEditState;
import com.melvario.yomemory.common.book.ui.gps.GpsStoreProvider;
import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;

/**
 * track module
 */
public class TrackEditorModel extends GpsObjEditState<GpsItem.NewRoute> implements GpsStoreProvider, Flagged {

    /**
     * Created once per model and returned by getFlags on every call, so all callers share and
     * toggle the same flags.
     */
    private final FlagPair editorModelPlug = new FlagPair();

    public TrackEditorModel(@Nullable final Uri uri) {
        super(uri);
    }

    @Override
    @NonNull
    public ObjectType getGpsService() {
        // Fixed per class, so every instance reports TRACK whatever URI it was built from.
        return ObjectType.TRACK;
    }

    @Override
    public FlagPair getFlags() {
        return editorModelPlug;
    }

}
