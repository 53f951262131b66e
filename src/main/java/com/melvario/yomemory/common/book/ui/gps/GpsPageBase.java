package com.melvario.yomemory.common.book.ui.gps;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.PageBase;

/**
 * Base class of GPS Pages
 *
 * @param <P> GPS data plug-in
 */
public abstract class GpsPageBase<P extends GpsDataPlug> extends PageBase {
    /**
     * Assigned only in the constructor, and the final getter keeps subclasses from replacing it.
     */
    private P gpsDataPlug;

    protected GpsPageBase(@NonNull final P plug) {
        super(true);
        gpsDataPlug = plug;
    }

    public final P getGpsDataPlug() {
        return gpsDataPlug;
    }
}
