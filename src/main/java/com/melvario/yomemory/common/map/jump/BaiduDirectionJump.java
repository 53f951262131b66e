/*
 * Builds a directions jump for the app whose parameters this hierarchy targets through
 * BaiduMapJump. The constructor copies the optional via-point list into its own list. buildQuery
 * first adds the shared coordinate-type and source parameters, then adds origin, destination and
 * mode, city-region hints and via points. formatLocation renders each end either as bare
 * coordinates or as a tagged coordinate plus name.
 */
package com.melvario.yomemory.common.map.jump;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.melvario.location.GeoMath;
import org.melvario.location.Position2D;
import org.melvario.net.UrlBuilder;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

public class BaiduDirectionJump extends BaiduMapJump {

    /**
     * Maps each travel mode to the text value of the "mode" parameter. There is no train or coach
     * entry, unlike the route modes in AmapRouteJump.
     */
    public enum BaiduTravelMode {

        CAR("driving"),
        BUS("transit"),
        WALK("walking"),
        BIKE("riding");

        private final String mode;

        BaiduTravelMode(String mode) {this.mode = mode;}
    }

    /**
     * Owned list, filled once in the constructor. Later changes to the caller's list do not reach
     * it.
     */
    private final List<Object> viaPoints = new ArrayList<>();
    private final BaiduTravelMode travelMode;

    public BaiduDirectionJump(final @Nullable Position2D origin, final @Nullable String address,
                              @NonNull final Position2D destination, final @Nullable String title,
                              @NonNull final BaiduTravelMode travelMode,
                              @Nullable final List<Object> viaPoints) {
        super(origin, address, destination, title);
        this.travelMode = travelMode;

        // A null or empty list leaves viaPoints empty, so buildQuery then skips the viaPoints
        // parameter.
        if (!CollectionUtils.isEmpty(viaPoints)) {
            this.viaPoints.addAll(viaPoints);
        }
    }

    public BaiduDirectionJump(final @Nullable Position2D origin, @NonNull final Position2D destination,
                              @NonNull final BaiduTravelMode travelMode) {
        this(origin, null, destination, null, travelMode, null);
    }

    @Override
    protected void buildQuery(@NonNull UrlBuilder builder) {
        super.buildQuery(builder);

        // With no origin, only the destination is sent.
        if (this.origin != null) {
            builder.addParam("origin",
                    this.formatLocation(this.origin, this.address));
        }
        builder.addParam("destination",
                this.formatLocation(this.destination, this.title));
        builder.addParam("mode", this.travelMode.mode);

        // Region hints come from the cities in each position's address detail.
        final String regionOrigin;
        if (this.origin != null) {
            regionOrigin = this.origin.getAddressDetail().city;
        } else {
            regionOrigin = null;
        }
        final String regionDest = this.destination.getAddressDetail().city;

        // "region" is added only when both ends report the same non-empty city. For example,
        // origin city "A" and destination city "A" add region=A. With "A" and "B", only
        // origin_region and destination_region are added.
        if (!ObjectUtils.isEmpty(regionOrigin) && ObjectUtils.equalsStrings(regionOrigin, regionDest)) {
            builder.addParam("region", regionOrigin);
        }
        if (!ObjectUtils.isEmpty(regionOrigin)) {
            builder.addParam("origin_region", regionOrigin);
        }
        if (!ObjectUtils.isEmpty(regionDest)) {
            builder.addParam("destination_region", regionDest);
        }
        if (!CollectionUtils.isEmpty(this.viaPoints)) {
            // Via points go out as a single JSON array string produced by Gson.
            builder.addParam("viaPoints", new Gson().toJson(this.viaPoints));
        }
    }

    /**
     * Without a name it returns "lat,lng". With a name it returns "latlng:lat,lng|name:poiName",
     * for example "latlng:" + lat + "," + lng + "|name:Home", with each number formatted by
     * GeoMath.format.
     */
    private String formatLocation(@NonNull final Position2D location,
                                  @Nullable final String poiName) {
        final StringBuilder builder = new StringBuilder();
        if (ObjectUtils.isEmpty(poiName)) {
            builder.append(GeoMath.format(location.getLatitude()));
            builder.append(',');
            builder.append(GeoMath.format(location.getLongitude()));
        } else {
            builder.append("latlng:");
            builder.append(GeoMath.format(location.getLatitude()));
            builder.append(',');
            builder.append(GeoMath.format(location.getLongitude()));
            builder.append("|name:");
            builder.append(poiName);
        }
        return builder.toString();
    }

    @Nullable
    @Override
    protected String getLabel() {
        return "direction";
    }

}
