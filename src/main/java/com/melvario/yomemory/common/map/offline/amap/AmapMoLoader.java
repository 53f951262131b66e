/*
 * Page model for the AMap offline list, backed by the AMAP manager from OfflineMapRegistry. The
 * casts throw ClassCastException if the registry holds another manager type for that provider.
 */
package com.melvario.yomemory.common.map.offline.amap;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.offline.MapOfflinePageBase;
import com.melvario.yomemory.common.map.offline.OfflineMapRegistry;

import org.melvario.mvc.Model;

public class AmapMoLoader extends
        MapOfflinePageBase<String, AmapCityInfo, AmapOfflineCity> {

    public AmapMoLoader(@Nullable Uri uri) {
        super(uri, (AmapOfflineManager) OfflineMapRegistry.get(MapProvider.AMAP));
        // Only the Uri constructor marks the model as needing a load; the boolean constructor
        // keeps whatever status the base class sets.
        setStatus(Model.LoadState.NEED_LOAD);
    }

    public AmapMoLoader(boolean executeLoad) {
        super(executeLoad, (AmapOfflineManager) OfflineMapRegistry.get(MapProvider.AMAP));
    }
}
