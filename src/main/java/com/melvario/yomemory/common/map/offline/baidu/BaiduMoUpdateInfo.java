package com.melvario.yomemory.common.map.offline.baidu;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.melvario.yomemory.common.map.offline.DownloadProgress;

/**
 * Download info wrapper of baidu.
 *
 * @see com.baidu.mapapi.map.offline.MKOLUpdateElement
 */
public class BaiduMoUpdateInfo implements DownloadProgress {

    /**
     * May be null. getTotalSize and getPercent then return 0.
     */
    final MKOLUpdateElement updateElement;

    public BaiduMoUpdateInfo(final MKOLUpdateElement updateElement) {
        this.updateElement = updateElement;
    }

    /**
     * @return server data size
     */
    @Override
    public long getTotalSize() {
        return this.updateElement == null ? 0 : this.updateElement.serversize;
    }

    /**
     * @return progress percent
     */
    @Override
    public float getPercent() {
        // On the SDK's percent scale, so 45 means 45 %, not 0.45. BaiduCity treats 100 or more as
        // finished.
        return this.updateElement == null ? 0 : this.updateElement.ratio;
    }

    @Override
    public String toString() {
        return "BaiduMoUpdateInfo{" +
                "cityName=" + this.updateElement.cityName +
                ", finishRatio=" + this.updateElement.ratio +
                '}';
    }
}
