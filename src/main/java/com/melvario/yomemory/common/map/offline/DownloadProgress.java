package com.melvario.yomemory.common.map.offline;

/**
 * Download progress of one offline map item. MapOfflineManager.containsBook treats only a percent
 * of 100 or more as finished.
 */
public interface DownloadProgress {

    /**
     * get the total file size.
     *
     * @return file size
     */
    long getTotalSize();

    /**
     * get the percent ratio of downloaded file size.
     *
     * @return 0f ~ 100f
     */
    float getPercent();
}
