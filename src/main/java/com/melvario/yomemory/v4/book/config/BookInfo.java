/*
 * Extends the v3 book description with optional route and track addon holders, each null when the
 * book's class has no such addon. BookInfoProvider builds instances from v3 info. RouteInfo and
 * TrackInfo each wrap one addon in a ValueHolder and carry a fixed table-type singleton.
 */
package com.melvario.yomemory.v4.book.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.addon.RouteAddon;
import com.melvario.yomemory.common.addon.TrackAddon;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.context.ValueHolder;
import com.melvario.yomemory.common.book.gps.RouteObjTable;
import com.melvario.yomemory.common.book.gps.TrackObjTable;

import org.melvario.db.BaseObjectTable;
import org.melvario.model.YoClass;

public class BookInfo extends com.melvario.yomemory.v3.book.page.BookInfo {

    /**
     * Null when the book's class has no "Route" addon; set once in the constructor.
     */
    @Nullable
    public final RouteInfo routeInfo;
    /**
     * Null when the book's class has no "Track" addon.
     */
    @Nullable
    public final TrackInfo trackInfo;

    protected BookInfo(@NonNull YoClass appInfo, @NonNull BaseObjectTable storage,
                       @NonNull PageType.PageTypeInfo type, @Nullable Holder settings,
                       @Nullable RouteInfo routeInfo, @Nullable TrackInfo trackInfo) {
        super(appInfo, storage, type, settings);
        this.routeInfo = routeInfo;
        this.trackInfo = trackInfo;
    }

    /**
     * The type field always refers to RouteObjTable.I.
     */
    public static class RouteInfo extends ValueHolder<RouteAddon> {
        private final RouteObjTable type = RouteObjTable.I;

        public RouteInfo(@NonNull RouteAddon addon) {
            super(addon);
        }
    }

    public static class TrackInfo extends ValueHolder<TrackAddon> {
        /**
         * Always TrackObjTable.I, fixed when the holder is created.
         */
        private final TrackObjTable type = TrackObjTable.I;

        public TrackInfo(@NonNull TrackAddon addon) {
            super(addon);
        }
    }
}
