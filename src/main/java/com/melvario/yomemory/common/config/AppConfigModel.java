/*
 * Page model for the config screen: its constructor moves a fresh model straight from NEED_LOAD to
 * NORMAL, and a static method reads the exit-hint setting.
 */
package com.melvario.yomemory.common.config;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.util.SettingsStore;

import org.melvario.mvc.Model;

public class AppConfigModel extends PageBase {

    protected AppConfigModel(@Nullable Uri query) {
        super(query);
        // Only a model still in NEED_LOAD is switched; any other status derived from the query is
        // kept.
        if (Model.LoadState.NEED_LOAD != this.getStatus()) {
            return;
        }
        setStatus(Model.LoadState.NORMAL);
    }

    public static boolean isAppExitHintEnabled() {
        // The cast depends on appExitHint being a BooleanPref, whose default is true.
        return (Boolean) SettingsStore.getAppSettings().get(ConfigKeys.appExitHint);
    }
}
