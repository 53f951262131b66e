/*
 * Defines named location-provider types registered with ObjectType under TYPE_NAME, each with a
 * display-name resource and an ACCURACY figure; fromName turns a stored name back into its
 * constant.
 */
package org.melvario.location;

import org.melvario.model.ObjectType;

public class LocationProviderType extends ObjectType {

    public static final String TYPE_NAME = "LocationProviderType";

    /**
     * ACCURACY grows from GPS at 10 through 100 and 500 to OTHER at 10000; IMPORT uses 0.
     */
    public static final LocationProviderType GPS = new LocationProviderType("gps", org.melvario.R.string.location_provider_gps, 10f);
    public static final LocationProviderType NET = new LocationProviderType("network", org.melvario.R.string.location_provider_net, 100f);
    public static final LocationProviderType CELL = new LocationProviderType("cell", org.melvario.R.string.location_provider_cell, 500f);
    public static final LocationProviderType OTHER = new LocationProviderType("other", org.melvario.R.string.location_provider_other, 10000f);
    public static final LocationProviderType IMPORT = new LocationProviderType("import", org.melvario.R.string.location_provider_import, 0f);


    public static LocationProviderType fromName(String name, LocationProviderType defaultValue) {

        ObjectType find = ObjectType.find(TYPE_NAME, name);
        // When find returns null, for example for an unregistered name, defaultValue is returned
        // instead.
        return find != null ? (LocationProviderType) find : defaultValue;
    }

    private LocationProviderType(String name, int nameResId, final float accuracy) {
        super(TYPE_NAME, name, nameResId);
        this.ACCURACY = accuracy;
    }

    public final float ACCURACY;
}
