/*
 * Route edit model that also keeps a set of split-point indices and its own FlagPair.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;

public class RouteSplitModel extends RouteEditModel implements Flagged {
    @NonNull
    private final Set<Integer> splitPoint = new HashSet<>();
    private final FlagPair editorModelPlug = new FlagPair();

    public RouteSplitModel(@Nullable Uri uri) {
        super(uri);
    }

    @Override
    public FlagPair getFlags() {
        return editorModelPlug;
    }

    public Set<Integer> getSplitPoints() {
        return splitPoint;
    }

    void addSplitPoint(int p) {
        splitPoint.add(p);
    }

    void removeSplitPoint(int p) {
        // Set has no remove(int), so p is boxed and removed as a value, not as a position.
        splitPoint.remove(p);
    }
}
