/*
 * Parses the viewer's launch URI into a target url, an optional title, and toolbar and navbar
 * visibility flags. Without a non-empty url parameter, every other field stays null or false and
 * the load status is left as the base class set it. Otherwise the status becomes NEED_LOAD, so
 * loading is requested.
 */
package com.melvario.yomemory.common.ui.html;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.PageBase;

import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

public class HtmlViewerArgs extends PageBase {

    public static final String NAVBAR_PARAM = "navbar";
    public static final String TOOLBAR_PARAM = "toolbar";
    public static final String TITLE_PARAM = "title";
    public static final String URL_PARAM = "url";

    final String url;
    @Nullable
    final String title;

    final boolean navbarVisible;
    final boolean toolbarVisible;

    HtmlViewerArgs(@Nullable Uri uri) {
        super(uri);

        url = uri == null ? null : uri.getQueryParameter(URL_PARAM);
        if (ObjectUtils.isEmpty(url)) {
            this.title = null;
            this.toolbarVisible = false;
            this.navbarVisible = false;
            return;
        }

        this.title = uri.getQueryParameter(TITLE_PARAM);
        final String toolbar = uri.getQueryParameter(TOOLBAR_PARAM);
        // Only "1", or "true" in any letter case, turns a flag on: toolbar=TRUE is on, while
        // toolbar=yes or a missing parameter is off.
        this.toolbarVisible = "1".equals(toolbar) || "true".equalsIgnoreCase(toolbar);
        final String navbar = uri.getQueryParameter(NAVBAR_PARAM);
        this.navbarVisible = "1".equals(navbar) || "true".equalsIgnoreCase(navbar);

        setStatus(Model.LoadState.NEED_LOAD);
    }
}
