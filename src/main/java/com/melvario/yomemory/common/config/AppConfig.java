/*
 * Holds the client configuration parsed from JSON, with Gson mapping each field by its serialized
 * name. Its payload is a nested group of four boolean lab switches, and both classes implement
 * Serializable with a fixed version number.
 */
package com.melvario.yomemory.common.config;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppConfig implements Serializable {
    @Nullable
    public static final AppConfig DEBUG;
    private static final long serialVersionUID = 1L;

    static {
        // DEBUG is always null, so the lab field below starts as null until parsing supplies a
        // value.
        DEBUG = null;
    }

    @SerializedName("lab_config")
    private LabConfig lab = LabConfig.DEBUG;

    public LabConfig getLab() {
        return lab;
    }

    public static class LabConfig implements Serializable {
        static final LabConfig DEBUG = null;
        private static final long serialVersionUID = 1L;
        @SerializedName("storage_dir")
        public boolean storageDir;
        @SerializedName("google_map_engine")
        public boolean googleMapEngine;
        @SerializedName("map_cluster")
        public boolean mapCluster;
        @SerializedName("map_all_data")
        public boolean mapAllData;
    }
}
