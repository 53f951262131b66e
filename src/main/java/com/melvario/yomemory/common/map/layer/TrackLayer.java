/*
 * Layer for GPS track data typed as a track, whose line style is built once in the constructor
 * from the shared polyline config. The track color is passed to setMapId and the pixel width to
 * setMapStyle, and setPaddings(3.0f, 1.0f) is added only when the config marks tracks dashed.
 */
package com.melvario.yomemory.common.map.layer;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.ui.MapOptions;

public class TrackLayer extends GpsTrackLayer {

    public TrackLayer(@NonNull final TrackData data) {
        super(ObjectType.TRACK, data);
        final MapConfig.PolylineConfig config = MapConfig.getPolylineConfig();
        // The width from toDp is multiplied by screen density and truncated; 2 at density 2.5
        // gives 5 px.
        final int sizePx = (int) (config.toDp(config.getTrackWidth())
                * YomApp.getInstance().getResources().getDisplayMetrics().density);
        final boolean lineDashed = config.isTrackDashed();
        final MapOptions.Builder builder = new MapOptions.Builder()
                .setMapId(config.getTrackColor()).setMapStyle(sizePx);
        if (lineDashed) {
            builder.setPaddings(3.0f, 1.0f);
        }
        setStyle(builder.build());
    }
}
