package com.melvario.yomemory.common.book.ui.position;

import java.io.Serializable;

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

    /**
     * Field names mirror the keys of the response shown above; status holds one of the five values
     * listed there.
     */
    ElevationStatus status;
    String error_message;
    ElevationResult[] results;

    public ElevationResult[] getResults() {
        return results;
    }

    public enum ElevationStatus {
        OK,
        INVALID_REQUEST,
        OVER_QUERY_LIMIT,
        REQUEST_DENIED,
        UNKNOWN_ERROR,
    }

    public static class ElevationResult implements Serializable {
        /**
         * Kept as float, so about seven significant digits of the response value survive.
         */
        float elevation;
        LatLng2 location;
        float resolution;
    }

    public static class LatLng2 implements Serializable {
        private double lat;

        private double lng;
    }
}
