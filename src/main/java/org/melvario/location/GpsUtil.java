/*
 * Converts coordinates between the WGS84, GCJ-02 and Baidu systems through four native methods on
 * one shared instance. Each static helper packs {latitude, longitude} into a two-slot array and
 * lets the native call fill a second array in the same order. It then wraps the result as a
 * GeoPointImpl, whose constructor also takes latitude first. The chained helpers combine two
 * steps, with GCJ-02 as the middle system.
 */
package org.melvario.location;

import android.support.annotation.NonNull;

/* -------------------------------------------------------------
       类名:        GpsUtil
       描述:       Gps偏移坐标系转换
   ------------------------------------------------------------- */
@SuppressWarnings({"MethodWithMultipleLoops", "MagicNumber"})
public class GpsUtil {
    private GpsUtil() {
    }

    public static GpsUtil getInstance() {
        return INSTANCE;
    }

    public static GeoPoint2 toChina(double latitude, double longitude) {
        double[] out = new double[2];

        GpsUtil.getInstance().world2china(new double[]{latitude, longitude}, out);
        // out[0] is latitude and out[1] is longitude, which matches the constructor's argument
        // order.
        return new GeoPoint2.GeoPointImpl(out[0], out[1]);
    }

    public static GeoPoint2 toChina(@NonNull GeoPoint2 point) {
        return toChina(point.getLatitude(), point.getLongitude());
    }

    public static GeoPoint2 toWorld(double latitude, double longitude) {
        double[] out = new double[2];

        GpsUtil.getInstance().china2world(new double[]{latitude, longitude}, out);
        return new GeoPoint2.GeoPointImpl(out[0], out[1]);
    }

    // The point is treated as GCJ-02 input and returned as WGS84.
    public static GeoPoint2 toWorld(@NonNull GeoPoint2 pointWorld) {
        double[] out = new double[2];

        GpsUtil.getInstance().china2world(new double[]{pointWorld.getLatitude(), pointWorld.getLongitude()}, out);
        return new GeoPoint2.GeoPointImpl(out[0], out[1]);
    }

    public static GeoPoint2 toBaidu(double latitude, double longitude) {
        double[] out = new double[2];

        GpsUtil.getInstance().china2baidu(new double[]{latitude, longitude}, out);
        return new GeoPoint2.GeoPointImpl(out[0], out[1]);
    }

    public static GeoPoint2 toBaidu(@NonNull GeoPoint2 point) {
        return toBaidu(point.getLatitude(), point.getLongitude());
    }

    public static GeoPoint2 fromBaidu(double latitude, double longitude) {
        double[] out = new double[2];

        GpsUtil.getInstance().baidu2china(new double[]{latitude, longitude}, out);
        return new GeoPoint2.GeoPointImpl(out[0], out[1]);
    }

    // Converts Baidu to GCJ-02, then GCJ-02 to WGS84.
    public static GeoPoint2 fromBaiduToWorld(double latitude, double longitude) {
        GeoPoint2 origin = fromBaidu(latitude, longitude);
        return toWorld(origin);
    }

    public static GeoPoint2 toBaiduFromChina(double latitude, double longitude) {
        // The input is treated as WGS84: it is shifted first to GCJ-02 and then to Baidu, the same
        // chain as worldToBaidu.
        GeoPoint2 point = toChina(latitude, longitude);
        return toBaidu(point);
    }

    public static GeoPoint2 worldToBaidu(@NonNull GeoPoint2 point) {
        return toBaidu(toChina(point));
    }

    /**
     * GCJ-02 to WGS84
     *
     * @param in     GCJ-02{latitude,longitude}
     * @param result WGS84{latitude,longitude}
     */
    public native void china2world(double in[], double result[]);


    /**
     * WGS84 to GCJ-02
     *
     * @param in     WGS84{latitude,longitude}
     * @param result GCJ-02{latitude,longitude}
     */
    public native void world2china(double in[], double result[]);


    /**
     * GCJ-02 to Baidu
     *
     * @param in     GCJ-02{latitude,longitude}
     * @param result Baidu{latitude,longitude}
     */
    public native void china2baidu(double in[], double result[]);

    /**
     * Baidu to GCJ-02
     *
     * @param in     Baidu{latitude,longitude}
     * @param result GCJ-02{latitude,longitude}
     */
    public native void baidu2china(double in[], double result[]);

    // Created during class initialization, before any static helper can run, so getInstance never
    // returns null.
    private static final GpsUtil INSTANCE = new GpsUtil();
}
