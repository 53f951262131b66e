package com.amap.api.maps;

/**
 * Stand-in for the AMap SDK's error (the SDK is not rebuilt here).
 */
public class AMapException extends Exception {

    public AMapException(String message) {
        super(message);
    }
}
