/*
 * Parses, prints, orders and compares version numbers of the form major.minor or
 * major.minor.revision. The string constructor validates the input against a digits-and-dots
 * pattern before splitting on dots, and a missing revision becomes 0. Ordering compares major,
 * then minor, then revision, by subtraction. Equality and the hash use the same three fields.
 */
package com.melvario.yomemory.common.addon;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.melvario.util.ObjectUtils;

/**
 * Version number in the form major.minor[.revision]
 */
public class Version implements Serializable, Comparable {

    private static final Pattern PATTERN = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?");

    public final int majorVersionNumber;
    public final int minorVersionNumber;
    public final int revisionNumber;

    /**
     * Casts without a check, so comparing with anything that is not a Version throws
     * ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object another) {
        return compareVersion((Version) another);
    }

    public Version(int major, int minor, int revision) {
        majorVersionNumber = major;
        minorVersionNumber = minor;
        revisionNumber = revision;
    }

    public Version(String version) {
        if (ObjectUtils.isEmpty(version)) {
            throw new NumberFormatException("invalid version code: empty");
        }
        if (!PATTERN.matcher(version).matches()) {
            throw new NumberFormatException("invalid version code: " + version);
        }
        String[] parts = version.split("\\.");
        if (parts.length < 2) {
            throw new NumberFormatException("invalid version code: " + version);
        }

        majorVersionNumber = Integer.parseInt(parts[0]);
        minorVersionNumber = Integer.parseInt(parts[1]);
        revisionNumber = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
    }

    /**
     * Resets the revision, so 1.4.2 becomes 1.5.0, which toString prints as "1.5".
     */
    public Version nextMinor() {
        return new Version(majorVersionNumber, minorVersionNumber + 1, 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Version version = (Version) o;

        return minorVersionNumber == version.minorVersionNumber
                && majorVersionNumber == version.majorVersionNumber
                && revisionNumber == version.revisionNumber;

    }

    @Override
    public int hashCode() {
        int result = majorVersionNumber;
        result = 31 * result + minorVersionNumber;
        result = 31 * result + revisionNumber;
        return result;
    }

    @Override
    public String toString() {
        // A revision of 0 or below is left out, so new Version("1.2.0") prints "1.2".
        return majorVersionNumber + "."
                + minorVersionNumber
                + (revisionNumber <= 0 ? "" : "." + revisionNumber);
    }

    /**
     * Returns the first non-zero field difference: 2.1 against 1.9 gives 1, and 1.2.3 against
     * 1.2.7 gives -4. Callers should rely only on the sign.
     */
    public int compareVersion(@NonNull Version version) {
        int delta;
        if (0 != (delta = majorVersionNumber - version.majorVersionNumber)) {
            return delta;
        }
        if (0 != (delta = minorVersionNumber - version.minorVersionNumber)) {
            return delta;
        }
        delta = revisionNumber - version.revisionNumber;
        return delta;
    }
}
