/*
 * Turns a hex colour string written without '#' into an Android colour int. It expands three- and
 * four-digit short forms and returns the default when parsing fails.
 */
package org.melvario.geom;

import android.graphics.Color;

import org.melvario.util.ObjectUtils;

public class ColorParser {
    /**
     * Parse a hex color written without '#'; an empty value or '0' yields 0
     *
     * @param hex          e.g. FF0000
     * @param defaultColor returned when the value cannot be parsed
     * @return the Android color code
     */
    public static int parseColor(String hex, int defaultColor) {
        if ( ObjectUtils.isEmpty( hex ) )
            return 0;
        if ( ObjectUtils.equalsLoosely( "0", hex ) )
            return 0;
        try {
            String color="";
            // Color.parseColor reads eight digits as AARRGGBB and six as RRGGBB. The short forms
            // double each digit first, so "F0A" becomes "FF00AA" and "F0A8" becomes "FF00AA88".
            switch (hex.length()) {
                case 8:
                    return Color.parseColor("#" + hex);
                case 6:
                    return Color.parseColor("#" + hex);
                case 4:
                    color = hex.substring(0, 1) + hex.substring(0, 1)
                            + hex.substring(1, 2) + hex.substring(1, 2)
                            + hex.substring(2, 3) + hex.substring(2, 3)
                            + hex.substring(3, 4) + hex.substring(3, 4);
                    return Color.parseColor("#" + color);
                case 3:
                    color = hex.substring(0, 1) + hex.substring(0, 1)
                            + hex.substring(1, 2) + hex.substring(1, 2)
                            + hex.substring(2, 3) + hex.substring(2, 3);
                    return Color.parseColor("#" + color);
            }
            // Any other length ends in the same catch as a malformed digit and yields
            // defaultColor.
            throw new NumberFormatException("Unsupported format: " + hex);
        } catch (NumberFormatException e) {
            return defaultColor;
        }
    }
}
