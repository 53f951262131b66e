/*
 * Declares the sport kinds as ObjectType constants under the type name "SportType", each with a
 * code, a string resource, speeds for flat, upslope and downslope ground, and a slope rate. The
 * constructor is private, so the three constants here are the only instances. The getters only
 * return the stored numbers, and no unit or conversion is applied in this class.
 */
package com.melvario.yomemory.common.sport;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;

import org.melvario.model.ObjectType;

public class SportType extends ObjectType {
    public static final String TYPE_NAME = "SportType";
    /**
     * Arguments are code, name resource, flat, upslope and downslope speed, then slope; running
     * uses 15 on all three kinds of ground.
     */
    public static final SportType RUN =
            new SportType("run", R.string.sport_type_run, 15, 15, 15, 0.03);
    /**
     * Mountain bike has the lowest slope rate of the three, 0.012, against 0.03 for the others.
     */
    public static final SportType MOUNTAIN_BIKE =
            new SportType("bike/mountain", R.string.sport_type_bike_mountain, 35, 35, 70, 0.012);
    /**
     * Road bike is the fastest of the three on flat and downslope ground, while its upslope speed
     * of 35 equals the mountain bike's.
     */
    public static final SportType ROAD_BIKE =
            new SportType("bike/road", R.string.sport_type_bike_road, 70, 35, 100, 0.03);

    private final double flatSpeed, upslopeSpeed, downslopeSpeed;
    private final double slope;

    private SportType(final @NonNull String code, final int nameResId, final double flatSpeed,
            final double upslopeSpeed, final double downslopeSpeed, final double slope) {
        super(TYPE_NAME, code, nameResId);
        this.flatSpeed = flatSpeed;
        this.upslopeSpeed = upslopeSpeed;
        this.downslopeSpeed = downslopeSpeed;
        this.slope = slope;
    }

    /**
     * speed on flat.
     */
    public double getFlatSpeed() {
        return flatSpeed;
    }

    /**
     * speed on upslope.
     */
    public double getUpslopeSpeed() {
        return upslopeSpeed;
    }

    /**
     * speed on downslope.
     */
    public double getDownslopeSpeed() {
        return downslopeSpeed;
    }

    /**
     * upslope and downslope rate.
     */
    public double getSlope() {
        return slope;
    }
}
