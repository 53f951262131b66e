/*
 * Describes a requested camera change as a MapPosition plus a bitmask of which values (center,
 * zoom, bound) were set, and an animation duration. The builder sets one flag per value given, and
 * OsmAdapter reads the flags to decide what to apply.
 */
package com.melvario.yomemory.common.map.position;

import android.support.annotation.NonNull;

import org.melvario.location.GeoPoint2;
import org.melvario.location.Position3D;

public class MapUpdate extends MapPosition {

    /**
     * The flags use bits 1 to 3, values 2, 4 and 8; hasFlag is true if any bit of its argument is
     * set.
     */
    public static final int CENTER_FLAG = 1 << 1;
    public static final int ZOOM_FLAG = 1 << 2;
    public static final int BOUND_FLAG = 1 << 3;

    private final int changeFlag;

    private final int animate;

    private MapUpdate(@NonNull MapUpdateBuilder builder) {
        super(builder.center, builder.zoom, builder.bound);
        this.changeFlag = builder.flags;
        this.animate = builder.animateDuration;
    }

    public boolean hasFlag(int flag) {
        return (flag & changeFlag) != 0;
    }

    public int getAnimateDuration() {
        return animate;
    }

    public static class MapUpdateBuilder {

        @NonNull
        private MapBound bound;
        private int flags = 0;
        private Position3D center;
        /**
         * Unset values keep these defaults: zoom 10, duration 500, and a null center and bound.
         * The zoom, center and bound are only applied when their flag is set.
         */
        private float zoom = 10.0f;
        private int animateDuration = 500;

        public MapUpdateBuilder setCenter(GeoPoint2 point) {
            return setCenter(new Position3D(point));
        }

        public MapUpdateBuilder setCenter(Position3D position) {
            this.center = position;
            flags |= CENTER_FLAG;
            return this;
        }

        public MapUpdateBuilder setZoom(float zoom) {
            this.zoom = zoom;
            flags |= ZOOM_FLAG;
            return this;
        }

        public MapUpdateBuilder setBound(@NonNull MapBound bound) {
            this.bound = bound;
            flags |= BOUND_FLAG;
            return this;
        }

        /**
         * Changes timing only and sets no flag, so a builder given only a duration still fails in
         * build.
         */
        public MapUpdateBuilder setAnimateDuration(@NonNull int animateDuration) {
            this.animateDuration = animateDuration;
            return this;
        }

        public MapUpdate build() {
            // An update with no change flag is rejected with an IllegalStateException.
            if (this.flags == 0) {
                throw new IllegalStateException("no change");
            }
            return new MapUpdate(this);
        }
    }
}
