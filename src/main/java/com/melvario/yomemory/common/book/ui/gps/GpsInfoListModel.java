/*
 * A page model holding the GPS items of one book, kept sorted newest first by begin time.
 * setInfoList replaces the contents with the given items and sorts them. getInfoList hands out a
 * read-only view of that same list.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;

import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class GpsInfoListModel<T extends GpsItem> extends BookDependentPageModel
        implements GpsStoreProvider, Flagged {

    private final FlagPair editorModelPlug = new FlagPair();
    private final List<T> infoList = new ArrayList<>();

    public GpsInfoListModel(final Uri parameters) {
        super(parameters);
        // Any status other than NEED_LOAD set by the superclass is kept. If it is already
        // NEED_LOAD, it is simply set again.
        if (Model.LoadState.NEED_LOAD != getStatus()) {
            return;
        }
        setStatus(Model.LoadState.NEED_LOAD);
    }

    @Override
    public FlagPair getFlags() {
        return this.editorModelPlug;
    }

    @NonNull
    public List<T> getInfoList() {
        // The view is backed by the live list, so a later setInfoList changes what earlier callers
        // see.
        return Collections.unmodifiableList(this.infoList);
    }

    public void setInfoList(@Nullable final List<T> infoList) {
        // The model is marked changed before the contents are replaced. A null argument leaves the
        // list empty.
        markChanged(-1);
        this.infoList.clear();
        if (infoList != null) {
            this.infoList.addAll(infoList);
        }
        Collections.sort(this.infoList, new Comparator<T>() {
            @Override
            public int compare(final T lhs, final T rhs) {
                // Example: lhs begins at 200 and rhs at 100, so the difference of 100 is positive
                // and -1 puts lhs first, meaning later begin times come first. Returning the sign
                // instead of casting the long difference to int avoids truncating large gaps.
                final long bid /* Begin Time Diff */ =
                        lhs.getBeginLocation().getTime() - rhs.getBeginLocation().getTime();
                return bid > 0 ? -1 : bid == 0 ? 0 : 1;
            }
        });
    }
}
