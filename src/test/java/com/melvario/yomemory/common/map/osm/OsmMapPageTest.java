package com.melvario.yomemory.common.map.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SampleTrackData;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.layer.base.MapLayerType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.location.GeoPoint2;
import org.melvario.location.GpsUtil;
import org.melvario.location.ProviderLocation;
import org.osmdroid.config.Configuration;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Google base map on the OSM engine shows osmdroid's map view with the sample track on it. */
@RunWith(RobolectricTestRunner.class)
public class OsmMapPageTest {

    @Test
    public void osmEngineShowsItsMapWithTheSampleTrack() throws Exception {
        // no tile downloads in tests: the tile cache in the app's cache folder, and the map offline
        final File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "osmdroid");
        Configuration.getInstance().setOsmdroidBasePath(cache);
        Configuration.getInstance().setOsmdroidTileCache(new File(cache, "tiles"));
        MapConfig.getLayerConfig().setMapType(MapLayerType.GOOGLE_NORMAL);
        MapConfig.getLayerConfig().setMapEngine(MapProvider.OSM);

        final Activity screen = SharedScreens.launch("yomemory://ui/map_ui_config");
        final ViewGroup box = (ViewGroup) screen.findViewById(R.id.common_map_view);
        // the placeholder stands in when the map view can't be built
        assertTrue(box.getChildAt(box.getChildCount() - 1) instanceof MapView);
        final MapView map = (MapView) box.getChildAt(box.getChildCount() - 1);
        map.setUseDataConnection(false);

        // the track's points, shifted as OSM's overlays place them
        final List<Polyline> lines = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Polyline) {
                lines.add((Polyline) overlay);
            }
        }
        assertEquals(2, lines.size());
        final List<ProviderLocation> track = SampleTrackData.createSampleTrack();
        final GeoPoint2 expected = GpsUtil.toChina(track.get(3));
        assertEquals(track.size(), lines.get(0).getPoints().size());
        assertEquals(expected.getLatitude(), lines.get(0).getPoints().get(3).getLatitude(), 1e-9);
        assertEquals(expected.getLongitude(), lines.get(0).getPoints().get(3).getLongitude(), 1e-9);
    }
}
