/*
 * Adds a parse job's settings to FileTaskState: the book id and accessor, a GPS offset, and which
 * GPX element kinds (points, routes, tracks) to accept. The copy constructor passes on only these
 * settings and the path, so the copy starts with an empty file list, an empty status map and no
 * current status.
 */
package com.melvario.yomemory.common.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookOwner;

import org.melvario.location.GpsOffset;

/**
 * parse parameters.
 */
public class ParseParams extends FileTaskState<PointStatus> implements
		BookOwner {

	final long bookGid;
	@NonNull
    final GpsOffset gpsOffset;
    final BookAccessor bookContext;
    final boolean pointAccept;
    final boolean routeAccept;
    final boolean trackAccept;

	ParseParams(long id, @NonNull BookAccessor b, @NonNull String path,
			@Nullable GpsOffset gpsOffset, boolean pointAccept,
			boolean routeAccept, boolean trackAccept) {
		super(path);
		this.bookGid = id;
        // A null offset becomes GpsOffset.NONE, so readers of gpsOffset never see null.
        this.gpsOffset = null != gpsOffset ? gpsOffset : GpsOffset.NONE;
        this.bookContext = b;
        this.pointAccept = pointAccept;
        this.routeAccept = routeAccept;
        this.trackAccept = trackAccept;
    }

    public ParseParams(ParseParams params) {
        this(params.bookGid, params.bookContext, params.path, params.gpsOffset,
                params.pointAccept, params.routeAccept, params.trackAccept);
    }

    @Override
    public long getBookId() {
        return bookGid;
    }

    @NonNull
    @Override
    public final BookAccessor getBook() {
        return bookContext;
    }

}
