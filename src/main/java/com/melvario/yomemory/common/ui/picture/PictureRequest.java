/*
 * Page model carrying the url query parameter of its URI.
 */
package com.melvario.yomemory.common.ui.picture;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.PageBase;

import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

public class PictureRequest extends PageBase {
    public static final String URL_PARAM = "url";
    @NonNull
    private final String url;

    public PictureRequest(@Nullable Uri uri) {
        super(uri);
        // The URL is parsed only while the base class reports NEED_LOAD; any other starting status
        // keeps an empty URL and leaves the status as it is.
        if (Model.LoadState.NEED_LOAD != getStatus()) {
            url = "";
        } else if (uri != null) {
            String url = uri.getQueryParameter(URL_PARAM);
            // A missing or empty parameter, like a null URI, marks the request INVALID.
            if (!ObjectUtils.isEmpty((CharSequence) url)) {
                this.url = url;
            } else {
                this.url = "";
                setStatus(Model.LoadState.INVALID);
            }
        } else {
            this.url = "";
            setStatus(Model.LoadState.INVALID);
        }
    }

    @NonNull
    public String getUrl() {
        return url;
    }
}
