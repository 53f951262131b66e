package com.amap.api.maps.offlinemap;

/**
 * Stand-in for one city of the AMap SDK's offline city list (the SDK is not rebuilt here): its
 * name, code, size, download state and percent done.
 */
public class OfflineMapCity {

    private final String city;
    private final String code;
    private final long size;
    private int state = OfflineMapManager.CHECKUPDATES;
    private int completeCode;

    OfflineMapCity(String city, String code, long size) {
        this.city = city;
        this.code = code;
        this.size = size;
    }

    public String getCity() {
        return city;
    }

    public String getCode() {
        return code;
    }

    public long getSize() {
        return size;
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    /** Percent done, 0 to 100. */
    public int getcompleteCode() {
        return completeCode;
    }

    void setCompleteCode(int completeCode) {
        this.completeCode = completeCode;
    }
}
