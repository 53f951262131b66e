/*
 * Parses a picker Uri into a mode and an optional path, and keeps the path picked later at run
 * time. A missing, empty or unparsable mode becomes 0. Modes 1 and 2 need a path parameter, and
 * other numbers ignore it.
 */
package com.melvario.yomemory.common.book.ui.photo;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.ui.pick.PickModel;

import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

public final class PhotoPickModel extends PickModel {

    public static final String PARAM_MODE = "mode";
    public static final String PARAM_PATH = "path";

    /**
     * Package-private so the picker fragment can read mode and path directly.
     */
    final int mode;
    final String path;

    private String pickPhotoPath = null;

    public final String getPickPhotoPath() {
        return pickPhotoPath;
    }

    final void setPickPhotoPath(String pickPhotoPath) {
        this.pickPhotoPath = pickPhotoPath;
    }

    protected String resolvePath(@NonNull String path) {
        return path;
    }

    /**
     * Picked items are kept as the raw path string, unchanged by resolvePath.
     */
    @Override
    protected Object parseItem(@NonNull String path) {
        return resolvePath(path);
    }

    public PhotoPickModel(Uri uri) {
        super(uri);
        if (uri == null) {
            this.mode = 0;
            path = null;
            setStatus(Model.LoadState.INVALID);
            return;
        }

        // A null Uri or a non-numeric mode gives INVALID, and no mode gives NORMAL. For example
        // "?mode=1&path=/a.jpg" gives NEED_LOAD, mode=2 without a path gives INVALID, and mode=5
        // gives NORMAL with a null path.
        String modeText = uri.getQueryParameter(PARAM_MODE);
        if (ObjectUtils.isEmpty(modeText)) {
            this.mode = 0;
            path = null;
            setStatus(Model.LoadState.NORMAL);
        } else {
            int mode;
            try {
                mode = Integer.parseInt(modeText);
            } catch (NumberFormatException e) {
                this.mode = 0;
                path = null;
                setStatus(Model.LoadState.INVALID);
                return;
            }
            this.mode = mode;
            switch (mode) {
                case 1:
                case 2:
                    path = uri.getQueryParameter(PARAM_PATH);
                    if (ObjectUtils.isEmpty(path)) {
                        setStatus(Model.LoadState.INVALID);
                    } else {
                        setStatus(Model.LoadState.NEED_LOAD);
                    }
                    break;
                default:
                    path = null;
                    setStatus(Model.LoadState.NORMAL);
                    break;
            }
        }
    }
}
