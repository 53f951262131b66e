/*
 * Builds a route-planning jump into the com.autonavi.minimap app. The constructors only store
 * values. buildQuery turns them into query parameters: optional start id, coordinates and name,
 * then the required destination coordinates, optional destination id and name, and finally the
 * travel-mode code. The fixed text hooks supply "amapuri", "route" and "/plan" for assembling the
 * jump.
 */
package com.melvario.yomemory.common.map.jump;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.ndk.Cutil;

import org.melvario.location.GeoMath;
import org.melvario.location.Position2D;
import org.melvario.net.UrlBuilder;
import org.melvario.util.ObjectUtils;

public class AmapRouteJump extends AbstractAmapJump {

    /**
     * Each constant carries the integer sent as the "t" parameter, so reordering the constants
     * does not change the wire value.
     */
    public enum AmapTravelMode {

        CAR(0),
        BUS(1),
        WALK(2),
        BIKE(3),
        TRAIN(4),
        COACH(5);

        private final int id;

        AmapTravelMode(int id) {this.id = id;}
    }

    @NonNull
    final AmapTravelMode travelMode;

    /**
     * Sets only the destination and mode. With no origin, no start parameters are added and the
     * start is left to the target app.
     */
    public AmapRouteJump(@NonNull Position2D destination, @NonNull AmapTravelMode travelMode) {
        this(null, null, null, null, destination, null, travelMode);
    }

    protected AmapRouteJump(@Nullable String sourceId, @Nullable Position2D origin,
                            @Nullable String address, @Nullable String destId,
                            @NonNull Position2D destination, @Nullable String title,
                            @NonNull AmapTravelMode travelMode) {
        super(origin, sourceId, address, destination, destId, title);
        this.travelMode = travelMode;
    }

    @Override
    protected void buildQuery(@NonNull UrlBuilder builder) {
        // The super call already adds sourceApplication and dev, so those keys go through the
        // builder twice in each route query.
        super.buildQuery(builder);
        builder.addParam("sourceApplication", Cutil.getInstance().getAppName());
        if (!ObjectUtils.isEmpty(sourceId)) {
            builder.addParam("sid", sourceId);
        }
        // Start coordinates are sent only for a valid origin. A null or invalid origin leaves out
        // both slat and slon rather than sending one of them alone.
        if (Position2D.isValid(origin)) {
            builder.addParam("slat", GeoMath.format(origin.getLatitude()));
            builder.addParam("slon", GeoMath.format(origin.getLongitude()));
        }
        if (!ObjectUtils.isEmpty(address)) {
            builder.addParam("sname", address);
        }
        if (!ObjectUtils.isEmpty(destId)) {
            builder.addParam("did", destId);
        }
        // Destination coordinates are always sent, so destination must not be null here.
        builder.addParam("dlat", GeoMath.format(destination.getLatitude()));
        builder.addParam("dlon", GeoMath.format(destination.getLongitude()));
        if (!ObjectUtils.isEmpty(title)) {
            builder.addParam("dname", title);
        }
        builder.addParam("dev", "1");
        // Sends the enum's integer id, for example WALK gives t=2 and COACH gives t=5.
        builder.addParam("t", travelMode.id);
    }

    @NonNull
    @Override
    protected String getPackage() {
        return "com.autonavi.minimap";
    }

    @NonNull
    @Override
    protected String getLatText() {
        return "amapuri";
    }

    @NonNull
    @Override
    protected String getLngText() {
        return "route";
    }

    @NonNull
    @Override
    protected String getLabel() {
        return "/plan";
    }

}
