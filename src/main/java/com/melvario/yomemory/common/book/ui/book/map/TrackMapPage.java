/*
 * Holds the page tracks of one book's map and decides whether the map animates when first shown.
 * Construction reads the book's first-show setting and then clears it, so later models for that
 * book see it false. An attached debugger forces animation in both checks. Tracks are kept in
 * insertion order and indexed by page, and each add marks the model changed with a single tag.
 */
package com.melvario.yomemory.common.book.ui.book.map;

import android.net.Uri;
import android.os.Debug;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.config.ConfigKeys;
import com.melvario.yomemory.common.util.SettingsStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackMapPage extends com.melvario.yomemory.common.book.ui.BookDependentPageModel {

    private static final int ALL_PAGE_CHANGED_TAG = 1;

    private final List<PageTrack> trackList = new ArrayList<>();

    /**
     * One entry per page: a second track for the same page replaces the map entry, while both
     * tracks stay in trackList.
     */
    private final Map<BookPage, PageTrack> trackMap = new LinkedHashMap<>();

    final boolean firstShowAnimation;

    public TrackMapPage(@Nullable Uri uri) {
        super(uri);
        // Must be read before the next line clears the setting, or the first show would never
        // animate.
        firstShowAnimation = shouldAnimate(this);
        SettingsStore.getBookSettings(getBookId()).set(ConfigKeys.dayMapFirstShow, false);
    }

    static boolean shouldAnimate(@NonNull TrackMapPage page) {
        // Example: not shown inner and setting true gives true; shown inner gives false unless a
        // debugger is connected.
        final boolean b = !page.isInnerShow() && (Boolean) SettingsStore.getBookSettings(page.getBookId())
                .get(ConfigKeys.dayMapFirstShow);
        return b || Debug.isDebuggerConnected();
    }

    /**
     * Unlike shouldAnimate, this ignores inner display and needs only the book id.
     */
    static boolean shouldAnimateForBook(long bookId) {
        return (Boolean) SettingsStore.getBookSettings(bookId)
                .get(ConfigKeys.dayMapFirstShow) || Debug.isDebuggerConnected();
    }

    @NonNull
    public List<PageTrack> getTracks() {
        return trackList;
    }

    public void addTracks(@NonNull List<PageTrack> list) {
        for (PageTrack pageTrack : list) {
            trackList.add(pageTrack);
            trackMap.put(pageTrack.getPage(), pageTrack);
        }
        // Marks the model changed once per call, even for an empty list.
        markChanged(ALL_PAGE_CHANGED_TAG);
    }
}
