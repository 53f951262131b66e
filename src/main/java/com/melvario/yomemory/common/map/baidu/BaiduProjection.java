package com.melvario.yomemory.common.map.baidu;

import android.graphics.Point;
import android.support.annotation.NonNull;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.melvario.yomemory.common.map.MapProjection;

import org.melvario.location.GeoPoint2;
import org.melvario.location.GpsUtil;

public class BaiduProjection extends MapProjection {

    @NonNull
    private final BaiduMap baiduMap;

    public BaiduProjection(@NonNull BaiduMap baiduMap) {
        this.baiduMap = baiduMap;
    }

    /**
     * translate {@code nGeoPoint} {@link GeoPoint2} into {@link android.graphics.Point}
     *
     * @param nGeoPoint position to project
     * @return position in {@link android.graphics.Point}, or (0, 0) if the map has no projection yet
     */
    @Override
    public Point project(final GeoPoint2 nGeoPoint) {
        Projection projection = baiduMap.getProjection();
        // Callers cannot tell this placeholder from a real point at the top-left corner.
        if (projection == null) {
            return new Point(0, 0);
        }
        // The point goes through GpsUtil.worldToBaidu, as drawn overlays do, before it reaches the
        // Baidu projection.
        final GeoPoint2 point = GpsUtil.worldToBaidu(nGeoPoint);
        return projection.toScreenLocation(new LatLng(point.getLatitude(), point.getLongitude()));
    }
}
