package com.baidu.mapapi.map.offline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Baidu map SDK's offline map manager (the SDK's servers, which serve the city
 * list and the map data, are not rebuilt here). The city list is kept in memory: the base package
 * and the municipalities, regional capitals and special administrative regions, each with the size
 * of its package. There is no data to fetch, so start() takes a city to finished at once; every
 * state change is reported to the listener given to init() with type TYPE_DOWNLOAD_UPDATE.
 */
public class MKOfflineMap {

    public static final int TYPE_DOWNLOAD_UPDATE = 0;
    public static final int TYPE_NEW_OFFLINE = 6;
    public static final int TYPE_VER_UPDATE = 4;

    private static final String[] CITIES = {"全国基础包", "北京市", "天津市", "上海市", "重庆市",
            "石家庄市", "太原市", "呼和浩特市", "沈阳市", "长春市", "哈尔滨市", "南京市", "杭州市", "合肥市",
            "福州市", "南昌市", "济南市", "郑州市", "武汉市", "长沙市", "广州市", "南宁市", "海口市", "成都市",
            "贵阳市", "昆明市", "拉萨市", "西安市", "兰州市", "西宁市", "银川市", "乌鲁木齐市", "台北市",
            "香港特别行政区", "澳门特别行政区"};

    /** The data size of a city's package, in bytes; the base package is the larger. */
    private static long sizeOf(int cityId) {
        return cityId == 1 ? 48L << 20 : 16L << 20;
    }

    private final Map<Integer, MKOLUpdateElement> downloads = new LinkedHashMap<>();
    private MKOfflineMapListener listener;

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    public void destroy() {
        listener = null;
    }

    /** The cities whose name holds the given text, or null when none does. */
    public ArrayList<MKOLSearchRecord> searchCity(String name) {
        final ArrayList<MKOLSearchRecord> records = new ArrayList<>();
        for (int i = 0; i < CITIES.length; i++) {
            if (name != null && !name.isEmpty() && CITIES[i].contains(name)) {
                final MKOLSearchRecord record = new MKOLSearchRecord();
                record.cityID = i + 1;
                record.cityName = CITIES[i];
                record.dataSize = sizeOf(i + 1);
                records.add(record);
            }
        }
        return records.isEmpty() ? null : records;
    }

    /** The download state of a city, or null when it was never started. */
    public MKOLUpdateElement getUpdateInfo(int cityId) {
        return downloads.get(cityId);
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return downloads.isEmpty() ? null : new ArrayList<>(downloads.values());
    }

    public boolean start(int cityId) {
        if (cityId < 1 || cityId > CITIES.length) {
            return false;
        }
        MKOLUpdateElement element = downloads.get(cityId);
        if (element == null) {
            element = new MKOLUpdateElement();
            element.cityID = cityId;
            element.cityName = CITIES[cityId - 1];
            element.serversize = sizeOf(cityId);
            downloads.put(cityId, element);
        }
        element.status = MKOLUpdateElement.FINISHED;
        element.ratio = 100;
        element.size = element.serversize;
        notifyState(cityId);
        return true;
    }

    public boolean pause(int cityId) {
        final MKOLUpdateElement element = downloads.get(cityId);
        if (element == null || element.status == MKOLUpdateElement.FINISHED) {
            return false;
        }
        element.status = MKOLUpdateElement.SUSPENDED;
        notifyState(cityId);
        return true;
    }

    public boolean remove(int cityId) {
        return downloads.remove(cityId) != null;
    }

    private void notifyState(int cityId) {
        if (listener != null) {
            listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityId);
        }
    }
}
