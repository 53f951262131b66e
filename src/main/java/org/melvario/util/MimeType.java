/*
 * Wraps one string key that is never null, so equals and hashCode never meet a null. Known keys
 * are constants in nested holder classes grouped by prefix. Because equality goes by key and not
 * by identity, a deserialized copy or any new MimeType("time/date") equals the matching constant.
 */
package org.melvario.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * The logic type of an attribute value, beside its value type: what the value means (a date, a
 * latitude, a phone number...), as a key such as "time/date". Equal when the keys are equal.
 */
public class MimeType implements Serializable {

    /**
     * No logic type given.
     */
    public static final MimeType UNCERTERN = new MimeType("");

    @NonNull
    private final String key;

    public MimeType(@Nullable String key) {
        // Null turns into "", so new MimeType(null) equals UNCERTERN.
        this.key = key == null ? "" : key;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        // Only the key is compared; subclasses are not told apart by this check.
        return this == o || (o instanceof MimeType && key.equals(((MimeType) o).key));
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        // Printing gives the bare key, such as "time/date".
        return key;
    }

    /**
     * The nested classes only hold constants; their private constructors keep them from being
     * made.
     */
    public static final class TimeMimeType {
        public static final MimeType DATE = new MimeType("time/date");
        public static final MimeType DATETIME = new MimeType("time/datetime");
        public static final MimeType DATE_HOUR = new MimeType("time/date_hour");
        public static final MimeType DATE_HOUR_MINUTE = new MimeType("time/date_hour_minute");

        private TimeMimeType() {
        }
    }

    public static final class LocationMimeType {
        public static final MimeType LATITUDE = new MimeType("location/latitude");
        public static final MimeType LONGITUDE = new MimeType("location/longitude");
        public static final MimeType ALTITUDE = new MimeType("location/altitude");
        public static final MimeType ADDRESS = new MimeType("location/address");

        private LocationMimeType() {
        }
    }

    public static final class ContactMimeType {
        public static final MimeType EMAIL = new MimeType("contact/email");
        public static final MimeType PHONE = new MimeType("contact/phone");

        private ContactMimeType() {
        }
    }

    public static final class YoMimeType {
        public static final MimeType URL = new MimeType("yo/url");

        private YoMimeType() {
        }
    }
}
