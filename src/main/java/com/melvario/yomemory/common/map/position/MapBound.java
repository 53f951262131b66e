/*
 * Geographic bounding box built on Bound3D, with longitude on X, latitude on Y and altitude on Z.
 * Static helpers decide whether a bound can be shown and split a box that passes ±180 longitude,
 * and MapBoundBuilder accumulates bounds from layer items and tracks. NULL, an all-zero instance,
 * is the shared empty value, and isUnusable checks it by reference before the coordinate checks.
 * The latitude range is read through getMinX/getMaxX and the longitude range through
 * getMinY/getMaxY.
 */
package com.melvario.yomemory.common.map.position;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.map.layer.LayerItem;
import com.melvario.yomemory.common.map.layer.StyledLayerItem;
import com.melvario.yomemory.common.map.layer.TextItem;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;

import org.melvario.geom.AxisDirection;
import org.melvario.geom.Bound3D;
import org.melvario.geom.Range2D;
import org.melvario.geom.Range3D;
import org.melvario.location.Position2D;
import org.melvario.location.Position3D;
import org.melvario.number.DoubleOps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * lat,lon,alt should be fixed order:
 * <p/>
 * X is the longitude (horizontal)
 * <p/>
 * Y is the latitude (vertical)
 * <p/>
 * Z is the altitude
 */
public class MapBound extends Bound3D<Double> implements Serializable {

    /**
     * Shared empty bound; isUnusable recognises it by reference, and an empty builder returns it.
     */
    public static final MapBound NULL = new MapBound(0, 0, 0, 0, 0, 0);

    private MapBound(double minLon, double maxLon, double minLat, double maxLat, double minAlt, double maxAlt) {
        super(new DoubleOps(), new AxisDirection(), minLon, maxLon, minLat, maxLat, minAlt, maxAlt);
    }

    public MapBound(@NonNull Range2D<Double> latRange, @NonNull Range2D<Double> lonRange) {
        this(latRange.getMin(), lonRange.getMin(), latRange.getMax(), lonRange.getMax(), 0D, 0D);
    }

    /**
     * Box of ±gpsTolerance around one point, whose longitude is the range's min and latitude its
     * max. For example, min 10, max 50 and tolerance 0.1 give longitudes 9.9 to 10.1 and latitudes
     * 49.9 to 50.1, with no clamping here.
     */
    public MapBound(@NonNull Range2D<Double> latLonRange, double gpsTolerance) {
        this(latLonRange.getMin() - gpsTolerance, latLonRange.getMin() + gpsTolerance,
                latLonRange.getMax() - gpsTolerance, latLonRange.getMax() + gpsTolerance,
                0D, 0D);
    }

    //copies any bound into a MapBound
    public MapBound(Bound3D<Double> mapBound) {
        this(mapBound.getXMin(), mapBound.getXMax(), mapBound.getYMin(), mapBound.getYMax(),
                mapBound.getZMin(), mapBound.getZMax());
    }

    // true when the bound is null, NULL or does not describe a usable area
    public static boolean isUnusable(@Nullable MapBound bound) {
        // A bound passes only when both corners are usable coordinates and min does not exceed max
        // on either axis; for example, minLon 20 with maxLon 10 is unusable.
        return bound == null || NULL == bound ||
                !(isUsable(bound.getYMin(), bound.getXMin()) &&
                        isUsable(bound.getYMax(), bound.getXMax()) &&
                        !(bound.getXMin() > bound.getXMax()) &&
                        !(bound.getYMin() > bound.getYMax()));
    }

    /**
     * A coordinate inside the earth's ranges and not at the (0, 0) null point.
     */
    private static boolean isUsable(double lat, double lon) {
        return !Position2D.isNullCoords(lon, lat) && Math.abs(lat) <= 90.0 && Math.abs(lon) <= 180.0;
    }

    /**
     * Builds the bound around a center point; splits it in two when it crosses the antimeridian.
     */
    public static List<MapBound> splitAntimeridian(Range2D<Double> latLonRange, double gpsTolerance) {
        // Returns an empty list for a null or invalid center. Latitudes are clamped to ±90 but
        // longitudes are not, and a box within ±180 is returned alone. For example, center lon
        // 179, lat 10 with tolerance 2 spans lon 177 to 181. If that box is found to contain 180
        // at lat 10, the result is lon 177 to 180 plus -180 to -179, both over lat 8 to 12.
        final List<MapBound> result = new ArrayList<>();
        if (latLonRange == null || !Position2D.isValid(latLonRange)) {
            return result;
        }
        final double centerLon = latLonRange.getMin();
        final double centerLat = latLonRange.getMax();
        //clamp to the poles
        final double minLat = centerLat - gpsTolerance < -90.0 ? -90.0 : centerLat - gpsTolerance;
        final double maxLat = centerLat + gpsTolerance > 90.0 ? 90.0 : centerLat + gpsTolerance;
        final double minLon = centerLon - gpsTolerance;
        final double maxLon = centerLon + gpsTolerance;

        if (minLon >= -180.0 && maxLon <= 180.0) {
            //no antimeridian crossing
            result.add(new MapBound(latLonRange, gpsTolerance));
            return result;
        }

        MapBound mapBound = new MapBound(latLonRange, gpsTolerance);
        //crossing the antimeridian
        if (containsXY(mapBound, 180.0, centerLat) || containsXY(mapBound, -180.0, centerLat)) {
            if (centerLon > 0) {
                // off right
                result.add(new MapBound(minLon, 180.0, minLat, maxLat, 0, 0));
                result.add(new MapBound(-180.0, maxLon - 360, minLat, maxLat, 0, 0));
            } else {
                // A center west of 0 wraps its low edge up by 360; for example, min -182 becomes
                // 178, giving 178 to 180 and -180 to max.
                result.add(new MapBound(minLon + 360, 180.0, minLat, maxLat, 0, 0));
                result.add(new MapBound(-180.0, maxLon, minLat, maxLat, 0, 0));
            }
        } else {
            result.add(new MapBound(latLonRange, gpsTolerance));
        }
        return result;
    }

    @Override
    public String toString() {
        // Unusable bounds print as an empty MapBound3D{}.
        return isUnusable(this) ? "MapBound3D{}" : "MapBound3D{" +
                "axis=" + getAxis() +
                ", x=" + getXRange() +
                ", y=" + getYRange() +
                ", z=" + getZRange() + '}';
    }

    @Override
    public Range3D getMidpoint() {
        return getCenter();
    }

    /**
     * Averages each axis and passes the Y midpoint first, then X, then Z.
     */
    public Position3D getCenter() {
        return new Position3D((getYMin() + getYMax()) / 2.0,
                (getXMin() + getXMax()) / 2.0, (getZMin() + getZMax()) / 2.0);
    }

    /**
     * These four swap axes: the X getters return the Y (latitude) range and the Y getters the X
     * (longitude) range.
     */
    public final double getMinX() {
        return getYMin();
    }

    public final double getMaxX() {
        return getYMax();
    }

    public final double getMinY() {
        return getXMin();
    }

    public final double getMaxY() {
        return getXMax();
    }

    /**
     * Every include method feeds includePoint or includeXY with longitude as X and latitude as Y,
     * and returns the builder for chaining.
     */
    public static class MapBoundBuilder extends Builder<Double> {
        public MapBoundBuilder() {
            super(new DoubleOps());
        }

        @NonNull
        public MapBoundBuilder expand(@NonNull Position3D location) {
            includePoint(location.getLongitude(), location.getLatitude(), location.getAltitude());
            return this;
        }

        @NonNull
        public MapBoundBuilder includeLayer(@NonNull LayerItem layerItem) {
            // Type checks run in this order and the first match wins; items of any other type add
            // nothing.
            if (TextItem.class.isInstance(layerItem)) {
                expand(((TextItem) layerItem).getPosition());
            } else if (MarkerLayerItem.class.isInstance(layerItem)) {
                includeMarker((MarkerLayerItem) layerItem);
            } else if (StyledLayerItem.class.isInstance(layerItem)) {
                includeRange((StyledLayerItem) layerItem);
            }
            return this;
        }

        @NonNull
        public MapBoundBuilder includeLayers(@NonNull List<? extends LayerItem> layerItems) {
            for (LayerItem item : layerItems) {
                includeLayer(item);
            }
            return this;
        }

        @NonNull
        public MapBoundBuilder includeMarker(@NonNull MarkerLayerItem marker) {
            expand(marker.getPosition());
            return this;
        }

        @NonNull
        public MapBoundBuilder includeRange(@NonNull StyledLayerItem route) {
            // Samples at most three points, all with altitude 0: the first, the last and the
            // middle one. For example, size 5 adds indices 0, 4 and 2, size 2 adds 0 and 1, and
            // size 0 adds nothing. Vertices between the samples do not widen the bound.
            int sz = route.size();
            if (sz > 0) {
                includePoint(route.getLongitude(0), route.getLatitude(0), 0D);
            }
            if (sz > 1) {
                includePoint(route.getLongitude(sz - 1), route.getLatitude(sz - 1), 0D);
            }
            if (sz > 2) {
                int c = sz / 2;
                includePoint(route.getLongitude(c), route.getLatitude(c), 0D);
            }
            return this;
        }

        @NonNull
        public MapBoundBuilder includeCoordinates(@NonNull TrackData trackData) {
            // Uses the same three-point sampling as includeRange, over the track's length.
            int sz = trackData.length;
            if (sz > 0) {
                includePoint(trackData.getLongitude(0), trackData.getLatitude(0), 0D);
            }
            if (sz > 1) {
                includePoint(trackData.getLongitude(sz - 1), trackData.getLatitude(sz - 1), 0D);
            }
            if (sz > 2) {
                int c = sz / 2;
                includePoint(trackData.getLongitude(c), trackData.getLatitude(c), 0D);
            }
            return this;
        }

        @NonNull
        public MapBoundBuilder includeLonLat(double lon, double lat) {
            super.includeXY(lon, lat);
            return this;
        }

        @Override
        public Bound3D<Double> empty() {
            // An empty builder yields the shared NULL instance, which isUnusable reports.
            return MapBound.NULL;
        }

        @Override
        public boolean containsPoint(Double lon, Double lat, Double alt) {
            // includePoint skips the points this accepts: those whose lat/lon are not usable;
            // altitude is ignored.
            return !isUsable(lat, lon);
        }

        @NonNull
        @Override
        public MapBound build() {
            // Copies the accumulated Bound3D into a new MapBound.
            return toMapBound(super.build());
        }

        @NonNull
        public MapBound buildFromLocation(Position3D location) {
            return toMapBound(super.expand(location));
        }

        @NonNull
        private MapBound toMapBound(@NonNull Bound3D<Double> bound) {
            return new MapBound(bound);
        }
    }
}
