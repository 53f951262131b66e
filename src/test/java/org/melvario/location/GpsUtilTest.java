/*
 * Converts a Beijing point from WGS-84 to GCJ-02, back again, and through BD-09, and checks that a
 * point outside China passes through unchanged.
 */
package org.melvario.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Coordinates between WGS-84, GCJ-02 and BD-09 through libYoObjectJni, which the app (YomApp)
 * loads as it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsUtilTest {

    @Test
    public void convertsInsideChinaAndRoundTrips() {
        // The shift here is about 0.0014 degrees of latitude and 0.0062 of longitude.
        GeoPoint2 china = GpsUtil.toChina(39.908823, 116.397470);
        assertEquals(39.910226, china.getLatitude(), 1e-4);
        assertEquals(116.403714, china.getLongitude(), 1e-4);

        GeoPoint2 world = GpsUtil.toWorld(china);
        // Going back to WGS-84 recovers the input within 1e-6.
        assertEquals(39.908823, world.getLatitude(), 1e-6);
        assertEquals(116.397470, world.getLongitude(), 1e-6);

        GeoPoint2 baidu = GpsUtil.toBaidu(china);
        assertNotEquals(china.getLongitude(), baidu.getLongitude(), 1e-4);
        GeoPoint2 back = GpsUtil.fromBaiduToWorld(baidu.getLatitude(), baidu.getLongitude());
        // The trip through BD-09 is checked more loosely, within 1e-5.
        assertEquals(39.908823, back.getLatitude(), 1e-5);
        assertEquals(116.397470, back.getLongitude(), 1e-5);
    }

    @Test
    public void leavesPointsOutsideChinaAlone() {
        GeoPoint2 paris = GpsUtil.toChina(48.8566, 2.3522);
        // A delta of 0 demands the exact input back.
        assertEquals(48.8566, paris.getLatitude(), 0);
        assertEquals(2.3522, paris.getLongitude(), 0);
    }
}
