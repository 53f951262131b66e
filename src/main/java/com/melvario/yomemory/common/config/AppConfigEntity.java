/*
 * Wraps an AppConfig as TimedData; the no-argument constructor passes 0L and null.
 */
package com.melvario.yomemory.common.config;

import com.melvario.yomemory.common.b.cache.TimedData;

public class AppConfigEntity extends TimedData<AppConfig> {

    protected AppConfigEntity() {
        super(0L, null);
    }

}
