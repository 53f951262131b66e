/*
 * Page base holding an optional lab configuration that starts as null.
 */
package com.melvario.yomemory.common.app;

import com.melvario.yomemory.common.config.AppConfig;

public class LabConfigHolder extends PageBase {

    LabConfigHolder() {
        super(false);
    }

    AppConfig.LabConfig labConfig = null;
}
