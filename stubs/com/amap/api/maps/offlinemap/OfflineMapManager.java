package com.amap.api.maps.offlinemap;

import android.content.Context;

import com.amap.api.maps.AMapException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the AMap SDK's offline map manager (the SDK's servers, which serve the city list
 * and the map data, are not rebuilt here). The city list is kept in memory: the overview map and
 * the municipalities, regional capitals and special administrative regions, each coded by its
 * place in the list and with the size of its package. There is no data to fetch, so a download
 * takes a city to SUCCESS at once, telling the listener LOADING at 100 and then SUCCESS; remove()
 * tells it onRemove.
 */
public class OfflineMapManager {

    public static final int LOADING = 0;
    public static final int UNZIP = 1;
    public static final int WAITING = 2;
    public static final int PAUSE = 3;
    public static final int SUCCESS = 4;
    public static final int CHECKUPDATES = 6;

    private static final String[] CITIES = {"全国概要图", "北京市", "天津市", "上海市", "重庆市",
            "石家庄市", "太原市", "呼和浩特市", "沈阳市", "长春市", "哈尔滨市", "南京市", "杭州市", "合肥市",
            "福州市", "南昌市", "济南市", "郑州市", "武汉市", "长沙市", "广州市", "南宁市", "海口市", "成都市",
            "贵阳市", "昆明市", "拉萨市", "西安市", "兰州市", "西宁市", "银川市", "乌鲁木齐市", "台北市",
            "香港特别行政区", "澳门特别行政区"};

    private final Map<String, OfflineMapCity> cities = new LinkedHashMap<>();
    private final OfflineMapDownloadListener listener;

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.listener = listener;
        for (int i = 0; i < CITIES.length; i++) {
            final String code = String.format("%03d", i);
            // the overview map's package is the larger
            cities.put(code, new OfflineMapCity(CITIES[i], code, i == 0 ? 48L << 20 : 16L << 20));
        }
    }

    public OfflineMapCity getItemByCityName(String name) {
        for (OfflineMapCity city : cities.values()) {
            if (city.getCity().equals(name)) {
                return city;
            }
        }
        return null;
    }

    public OfflineMapCity getItemByCityCode(String code) {
        return cities.get(code);
    }

    public void downloadByCityCode(String code) throws AMapException {
        final OfflineMapCity city = cities.get(code);
        if (city == null) {
            throw new AMapException("无效的参数 - IllegalArgumentException");
        }
        city.setState(LOADING);
        city.setCompleteCode(100);
        notifyDownload(city);
        city.setState(SUCCESS);
        notifyDownload(city);
    }

    public void downloadByCityName(String name) throws AMapException {
        final OfflineMapCity city = getItemByCityName(name);
        if (city == null) {
            throw new AMapException("无效的参数 - IllegalArgumentException");
        }
        downloadByCityCode(city.getCode());
    }

    /** Pauses whatever is being downloaded. */
    public void pause() {
        for (OfflineMapCity city : cities.values()) {
            if (city.getState() == LOADING || city.getState() == WAITING) {
                city.setState(PAUSE);
                notifyDownload(city);
            }
        }
    }

    /** Removes the data of the city with the given name or code. */
    public void remove(String city) {
        OfflineMapCity found = getItemByCityName(city);
        if (found == null) {
            found = cities.get(city);
        }
        if (found == null) {
            if (listener != null) {
                listener.onRemove(false, city, "没有该城市");
            }
            return;
        }
        found.setState(CHECKUPDATES);
        found.setCompleteCode(0);
        if (listener != null) {
            listener.onRemove(true, found.getCity(), "");
        }
    }

    private void notifyDownload(OfflineMapCity city) {
        if (listener != null) {
            listener.onDownload(city.getState(), city.getcompleteCode(), city.getCity());
        }
    }

    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String downName);

        void onCheckUpdate(boolean hasNew, String name);

        void onRemove(boolean success, String name, String describe);
    }
}
