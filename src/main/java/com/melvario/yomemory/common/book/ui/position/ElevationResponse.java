/*
 * Holds one parsed elevation service reply: a status, an optional error message, and results that
 * each carry an elevation, a location and a resolution. It also builds the service base URL. The
 * fields are package-private and have no setters, and only results has a public getter.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.net.Uri;

import java.io.Serializable;

import org.melvario.net.UrlBuilder;

/**
 * Elevation Response
 *
 * {
 * "results": [
 * {  "elevation": 2917.2578125,  "location": {  "lat": 27.98811,  "lng": 86.925011},  "resolution": 971.7430419921875,  },
 * ],
 * "status": "OK|INVALID_REQUEST|OVER_QUERY_LIMIT|REQUEST_DENIED|UNKNOWN_ERROR"
 * }
 */
public class ElevationResponse implements Serializable {

    ElevationStatus status;
    String error_message;
    ElevationResult[] results;

    /**
     * The service's address: Google's, or the base that the system property yomemory.elevation
     * gives (such as http://127.0.0.1:8080).
     */
    static UrlBuilder serviceUrl() {
        final Uri base = Uri.parse(System.getProperty("yomemory.elevation", "https://maps.googleapis.com"));
        return new UrlBuilder(base.getScheme(), base.getHost(), base.getPort());
    }

    public ElevationResult[] getResults() {
        return results;
    }

    /**
     * The constants are named exactly like the status strings of the reply shown above.
     */
    public enum ElevationStatus {
        OK,
        INVALID_REQUEST,
        OVER_QUERY_LIMIT,
        REQUEST_DENIED,
        UNKNOWN_ERROR,
    }

    public static class ElevationResult implements Serializable {
        float elevation;
        LatLng2 location;
        float resolution;
    }

    public static class LatLng2 implements Serializable {
        private double lat;

        private double lng;
    }
}
