package com.amap.api.maps;

/**
 * Stand-in for the AMap SDK's map options (the SDK is not rebuilt here): the logo corners.
 */
public class AMapOptions {

    public static final int LOGO_POSITION_BOTTOM_LEFT = 0;
    public static final int LOGO_POSITION_BOTTOM_CENTER = 1;
    public static final int LOGO_POSITION_BOTTOM_RIGHT = 2;
}
