/*
 * Builds the version 4 BookInfo by taking the v3 info and looking up the "Route" and "Track"
 * addons on the book's class. createInfo delegates to buildInfo, and getInfo casts the base result
 * to the v4 type. That cast expects the base getInfo to return what createInfo built.
 */
package com.melvario.yomemory.v4.book.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.addon.RouteAddon;
import com.melvario.yomemory.common.addon.TrackAddon;
import com.melvario.yomemory.v3.book.page.PageTypeV3;

import org.melvario.model.YoClass;

public class BookInfoProvider extends PageTypeV3 {
    BookInfoProvider(@NonNull BookContext manager) {
        super(manager);
    }

    @Nullable
    public com.melvario.yomemory.v3.book.page.BookInfo getBaseInfo() {
        return getInfo();
    }

    @Override
    protected com.melvario.yomemory.v3.book.page.BookInfo createInfo() {
        return buildInfo();
    }

    @Nullable
    public BookInfo getInfo() {
        return (BookInfo) super.getInfo();
    }

    protected BookInfo buildInfo() {
        // If the v3 step yields no info, no v4 info is built and null is returned.
        final com.melvario.yomemory.v3.book.page.BookInfo v3Info = super.createInfo();
        if (null == v3Info) {
            return null;
        }
        final YoClass app = v3Info.appInfo;
        final RouteAddon addon = (RouteAddon) app.findAddon("Route");
        final TrackAddon trackAddon = (TrackAddon) app.findAddon("Track");
        // A missing addon gives a null holder instead of an empty one, so callers must check
        // routeInfo and trackInfo for null.
        return new BookInfo(app, v3Info.storage, v3Info.settings, v3Info.parent
                , (null == addon ? null : new BookInfo.RouteInfo(addon))
                , (null == trackAddon ? null : new BookInfo.TrackInfo(trackAddon))
        );
    }
}
