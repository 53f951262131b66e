/*
 * A page model for importing GPS files. It holds the source path, read from the uri's "path"
 * parameter or given directly, and the chosen coordinate offset. Setting the path raises the first
 * flag and marks the model changed, so views refresh. Setting the offset does neither, so views
 * only pick up the offset when something else triggers a refresh.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;

import org.melvario.location.GpsOffset;
import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;

public class GpsImportModel extends BookDependentPageModel implements Flagged {

    public static final String PATH_PARAM = "path";
    public static final String GPS_OFFSET_PARAM = "gps_offset";

    private final FlagPair editorModelPlug = new FlagPair();
    @NonNull
    private GpsOffset gpsOffset = GpsOffset.NONE;
    private String path;

    public GpsImportModel(@Nullable final Uri uri) {
        super(uri);
        if (uri != null) {
            // A null uri, or a uri without a path parameter, leaves path null.
            // GpsImportView.updatePath treats that as empty.
            this.path = uri.getQueryParameter(PATH_PARAM);
        }
    }

    public GpsImportModel(final boolean restored, @NonNull final BookAccessor book, @NonNull final String path) {
        super(restored, book);
        this.path = path;
    }

    @Override
    public FlagPair getFlags() {
        return this.editorModelPlug;
    }

    @NonNull
    public final GpsOffset getGpsOffset() {
        return this.gpsOffset;
    }

    public final void setGpsOffset(@NonNull final GpsOffset gpsOffset) {
        this.gpsOffset = gpsOffset;
        //NOTE no mark change
    }

    public final String getPath() {
        return this.path;
    }

    public final void setPath(final String path) {
        this.path = path;
        // Only the first flag is raised, and markChanged(-1) makes views receive a model event.
        this.editorModelPlug.enableFirst();
        markChanged(-1);
    }
}
