/*
 * Page model with no data of its own; it starts in NEED_LOAD, and MapUiConfigPage.loadData
 * switches it to NORMAL.
 */
package com.melvario.yomemory.common.map.config;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.PageBase;

import org.melvario.mvc.Model;

public class MapUiConfigModel extends PageBase {

    public MapUiConfigModel(@Nullable Uri parameters) {
        super(parameters);
        setStatus(Model.LoadState.NEED_LOAD);
    }
}
