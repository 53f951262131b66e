/*
 * View model carrying the path a web view should load and whether load progress is shown. It
 * starts in the normal load state, and setting a path marks the model changed.
 */
package com.melvario.yomemory.common.ui.html;

import android.support.annotation.Nullable;

import org.melvario.mvc.Model;
import org.melvario.mvc.ViewModel;

public class HtmlSourceModel extends ViewModel {

    private boolean showProgress = true;

    @Nullable
    private String path;

    /**
     * Package-private constructor; the web container in this package creates instances through
     * newModel.
     */
    HtmlSourceModel() {
        setStatus(Model.LoadState.NORMAL);
    }

    @Nullable
    public String getPath() {
        return path;
    }

    public void setPath(@Nullable String path) {
        this.path = path;
        markChanged(-1);
    }

    public boolean isShowProgress() {
        return showProgress;
    }
}
