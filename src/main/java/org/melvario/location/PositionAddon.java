/*
 * Maps a Position3D to five attributes of an addon object and back: longitude, latitude and
 * altitude as real numbers, the address as text and the address detail as a JSON string. parse
 * reads the stored values out of a DynamicObject, and fillValue writes a Position3D into an
 * AddonObject. Each instance holds its own copies of the shared attribute templates. copy() and
 * clone() carry those copies forward with the current config, while withConfig() and
 * withListener() rebuild from fresh templates with the given config.
 */
package org.melvario.location;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.melvario.R;
import org.melvario.app.YoApplication;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.ValueType;
import org.melvario.addon.AddonDefine;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.addon.ValueAddon;
import org.melvario.util.MimeType;
import org.melvario.util.ObjectUtils;
import org.melvario.util.LogUtil;

public class PositionAddon extends ValueAddon<Position3D> {

    public static final String CODE = "Position";
    /**
     * Resolved from string resources when the class is first loaded, so the YoApplication instance
     * must already exist then; the template labels below depend on it in the same way.
     */
    public static final String NAME = YoApplication.getInstance().getString(R.string.YoAddon_position);

    private static final String LOG_TAG = "PositionAddon";

    public static final String LONGITUDE_CODE = "loc_lon";
    public static final String LATITUDE_CODE = "loc_lat";
    public static final String ALTITUDE_CODE = "loc_alt";
    public static final String ADDRESS_CODE = "loc_address";
    public static final String ADDRESS_DETAIL_CODE = "loc_address_detail";

    /**
     * Shared templates. Instances take copy() copies, so changing an instance's attribute
     * never touches these. Besides "%.5f", the string arguments are the default "0" and
     * "-90"/"90"; 12.3456789 formats as 12.34568.
     */
    public static final AttributeDefinition LATITUDE_ATTR = new AttributeDefinition(CODE, LATITUDE_CODE, YoApplication.getInstance().getString
            (R.string.location_attribute_latitude), MimeType.LocationMimeType
            .LATITUDE, ValueType.REAL, null, false, false, "0", "-90", "90", "%.5f", YoApplication.getInstance().getString
            (R.string.location_attribute_latitude_unit), 1);
    public static final AttributeDefinition LONGITUDE_ATTR = new AttributeDefinition(CODE, LONGITUDE_CODE, YoApplication.getInstance().getString
            (R.string.location_attribute_longitude), MimeType.LocationMimeType
            .LONGITUDE, ValueType.REAL, null, false, false, "0", "-180", "180", "%.5f", YoApplication.getInstance().getString
            (R.string.location_attribute_longitude_unit), 2);
    /**
     * Altitude defaults to "0", spans "-500" to "8848" and uses "%.0f", so 123.6 formats as 124.
     */
    public static final AttributeDefinition ALTITUDE_ATTR = new AttributeDefinition(CODE, ALTITUDE_CODE, YoApplication.getInstance().getString
            (R.string.location_attribute_altitude), MimeType.LocationMimeType
            .ALTITUDE, ValueType.REAL, null, false, false, "0", "-500", "8848", "%.0f", YoApplication.getInstance().getString
            (R.string.location_attribute_altitude_unit), 3);
    /**
     * The address fields are TEXT with default "" and no format or unit; the detail template
     * differs in its code and in "500" where this one has "200".
     */
    public static final AttributeDefinition ADDRESS_ATTR = new AttributeDefinition(CODE, ADDRESS_CODE, YoApplication.getInstance().getString
            (R.string.location_attribute_address), MimeType.LocationMimeType.ADDRESS, ValueType.TEXT,
            null, true, false, "", "0", "200", null, null, 0);
    public static final AttributeDefinition ADDRESS_DETAIL_ATTR = new AttributeDefinition(CODE, ADDRESS_DETAIL_CODE, YoApplication.getInstance()
            .getString(R.string.location_attribute_address), MimeType.LocationMimeType
            .ADDRESS, ValueType.TEXT, null, true, false, "", "0", "500", null, null, 0);

    /**
     * Per-instance copies, also handed to the superclass; initAttributes copies these rather than
     * the templates.
     */
    @NonNull
    private final AttributeDefinition longitudeAttr;
    @NonNull
    private final AttributeDefinition latitudeAttr;
    @NonNull
    private final AttributeDefinition altitudeAttr;
    @NonNull
    private final AttributeDefinition addressAttr;
    @NonNull
    private final AttributeDefinition addressDetailAttr;

    @Override
    public BaseAddon withConfig(@Nullable AddonDefine addon) {
        // Attribute changes on this instance are not carried over, because withListener starts
        // again from the templates.
        return withListener(addon);
    }

    @Override
    public Object clone() {
        // Gives the same result as copy(): a new addon with this instance's attributes and config.
        return initAttributes();
    }

    @Override
    public BaseAddon copy() {
        return initAttributes();
    }

    public PositionAddon(@NonNull ClassManager classManager, long id) {
        this(classManager, id, null, LONGITUDE_ATTR.copy(), LATITUDE_ATTR.copy(),
                ALTITUDE_ATTR.copy(), ADDRESS_ATTR.copy(), ADDRESS_DETAIL_ATTR
                        .copy());
    }

    private PositionAddon(@NonNull ClassManager classManager, long id, @Nullable AddonDefine
            addon, @NonNull AttributeDefinition longitudeAttr, @NonNull
            AttributeDefinition latitudeAttr, @NonNull AttributeDefinition altitudeAttr,
                          @NonNull AttributeDefinition addressAttr, @NonNull AttributeDefinition
                                  addressDetailAttr) {
        // The attributes reach the superclass in the order longitude, latitude, altitude, address,
        // address detail.
        super(classManager, id, CODE, NAME, NAME, true, addon, longitudeAttr, latitudeAttr,
                altitudeAttr, addressAttr, addressDetailAttr);
        this.longitudeAttr = longitudeAttr;
        this.latitudeAttr = latitudeAttr;
        this.altitudeAttr = altitudeAttr;
        this.addressAttr = addressAttr;
        this.addressDetailAttr = addressDetailAttr;
    }

    /**
     * Copies each current attribute, so edits made through the getters survive, and keeps the
     * existing config and id.
     */
    public PositionAddon initAttributes() {
        return new PositionAddon(getClassManager(), getId(), getConfig(), longitudeAttr
                .copy(), latitudeAttr.copy(), altitudeAttr.copy(), addressAttr
                .copy(), addressDetailAttr.copy());
    }

    /**
     * Unlike initAttributes, takes fresh template copies and replaces the config with addon, which
     * may be null.
     */
    public PositionAddon withListener(@Nullable AddonDefine addon) {
        return new PositionAddon(getClassManager(), getId(), addon, LONGITUDE_ATTR.copy(),
                LATITUDE_ATTR.copy(), ALTITUDE_ATTR.copy(), ADDRESS_ATTR.copy(),
                ADDRESS_DETAIL_ATTR.copy());
    }

    @NonNull
    public Position3D parse(@NonNull DynamicObject object) {
        AddonObject addonObject = object.getAddonObject(CODE);
        if (null == addonObject) {
            return Position3D.NULL;
        }

        Double latitude = ObjectUtils.toDouble(addonObject.lookupValue(LATITUDE_CODE), 0.0);
        Double longitude = ObjectUtils.toDouble(addonObject.lookupValue(LONGITUDE_CODE), 0.0);
        Double altitude = ObjectUtils.toDouble(addonObject.lookupValue(ALTITUDE_CODE), 0.0);

        String address = ObjectUtils.toStringSafe(addonObject.lookupValue(ADDRESS_CODE));
        String detail = ObjectUtils.toStringSafe(addonObject.lookupValue(ADDRESS_DETAIL_CODE));
        AddressInfo addressInfo;
        // An empty detail and malformed JSON both give a null AddressInfo. The JSON error is
        // logged with the raw text instead of being thrown, so one bad record does not fail the
        // parse.
        if (!ObjectUtils.isEmpty(detail)) {
            try {
                addressInfo = new Gson().fromJson(detail, AddressInfo.class);
            } catch (JsonSyntaxException e) {
                LogUtil.error(LOG_TAG, "parse address detail failed: " + detail, e);
                addressInfo = null;
            }
        } else {
            addressInfo = null;
        }

        return new Position3D(latitude, longitude, altitude, address, addressInfo);
    }

    @Override
    protected void fillValue(@NonNull AddonObject target, @Nullable Position3D value) {
        // A null value is written as the fields of Position3D.NULL, so all five codes are set on
        // every call.
        Position3D position3D = value == null ? Position3D.NULL : value;

        // Coordinates are formatted by ValueType.formatValue for REAL, not with the attribute's
        // format string.
        target.setValue(LONGITUDE_CODE, ValueType.formatValue(ValueType.REAL, position3D.getLongitude()));
        target.setValue(LATITUDE_CODE, ValueType.formatValue(ValueType.REAL, position3D.getLatitude()));
        target.setValue(ALTITUDE_CODE, ValueType.formatValue(ValueType.REAL, position3D.getAltitude()));
        target.setValue(ADDRESS_CODE, ValueType.formatValue(ValueType.TEXT, position3D.getAddress()));

        // the address detail is stored as JSON, an empty string when absent
        AddressInfo addressInfo = position3D.getAddressDetail();
        // Only the AddressInfo.NULL instance itself, compared by identity, is stored as the empty
        // string; parse turns that back into a null detail.
        target.setValue(ADDRESS_DETAIL_CODE, AddressInfo.NULL == addressInfo ? "" : new Gson().toJson(addressInfo));
    }

    /**
     * Each getter returns this instance's own copy, so changes made through it stay on this addon
     * and its copy() and clone() results, but withConfig() drops them.
     */
    @NonNull
    public AttributeDefinition getLongitudeAttr() {
        return longitudeAttr;
    }

    @NonNull
    public AttributeDefinition getLatitudeAttr() {
        return latitudeAttr;
    }

    @NonNull
    public AttributeDefinition getAltitudeAttr() {
        return altitudeAttr;
    }

    @NonNull
    public AttributeDefinition getAddressAttr() {
        return addressAttr;
    }

}
