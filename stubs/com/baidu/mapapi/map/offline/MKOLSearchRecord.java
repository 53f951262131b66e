package com.baidu.mapapi.map.offline;

/**
 * Stand-in for one city of the Baidu map SDK's offline city list (the SDK is not rebuilt here).
 */
public class MKOLSearchRecord {

    public int cityID;
    public String cityName;
    public long dataSize;
}
