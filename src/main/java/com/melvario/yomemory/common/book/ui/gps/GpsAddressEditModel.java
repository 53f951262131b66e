/*
 * Holds a fixed begin and end position and an editable name for each, as a page model that starts
 * in the NEED_LOAD state. Each name setter raises both flags of the pair returned by getFlags, so
 * observers of those flags can tell that a name changed. Neither setter calls markChanged.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.PageBase;

import org.melvario.location.Position2D;
import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;

public class GpsAddressEditModel extends PageBase implements Flagged {

    @NonNull
    final Position2D beginPosition;
    @NonNull
    final Position2D endPosition;
    boolean beginAddressGot = false;
    boolean endAddressGot = false;
    private String beginName;
    private String endName;
    private final FlagPair editorModelPlug = new FlagPair();

    public GpsAddressEditModel(final boolean restored,
                               @NonNull final Position2D begin, @NonNull final Position2D end) {
        super(restored);
        beginPosition = begin;
        endPosition = end;
        setStatus(Model.LoadState.NEED_LOAD);
    }

    @Override
    public FlagPair getFlags() {
        return this.editorModelPlug;
    }

    public String getBeginName() {
        return this.beginName;
    }

    public void setBeginName(final String beginName) {
        this.beginName = beginName;
        // Both flags are raised even though only the begin name changed. setEndName does the same,
        // so the flags cannot tell which name was set.
        this.editorModelPlug.enableFirst();
        this.editorModelPlug.enableSecond();
    }

    public String getEndName() {
        return this.endName;
    }

    public void setEndName(final String endName) {
        this.endName = endName;
        this.editorModelPlug.enableFirst();
        this.editorModelPlug.enableSecond();
    }
}
