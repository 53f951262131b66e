package com.baidu.mapapi.map.offline;

/**
 * Stand-in for the Baidu map SDK's offline download state of one city (the SDK is not rebuilt
 * here).
 */
public class MKOLUpdateElement {

    public static final int DOWNLOADING = 1;
    public static final int WAITING = 2;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;

    public int cityID;
    public String cityName;
    public int status;
    /** Percent done, 0 to 100. */
    public int ratio;
    public long size;
    public long serversize;
}
