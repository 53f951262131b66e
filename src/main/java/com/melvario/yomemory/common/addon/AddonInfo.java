/*
 * Immutable record of an add-on's serial number, code, optional name, time and optional
 * description. The shorter constructors chain into the five-argument one. Each with… method
 * returns a new instance with one field replaced and the time reset to the current clock, so an
 * existing instance is never changed.
 */
package com.melvario.yomemory.common.addon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

import org.melvario.g.time.TimeUtil;
import org.melvario.util.ObjectUtils;

public class AddonInfo implements Serializable {
    private final int sn;
    @NonNull
    private final String code;
    @Nullable
    private final String name;
    private final long time;
    @Nullable
    private final String desc;

    /**
     * Sets the serial number to 1 and the code to "0.1.0". Through the next constructor, that code
     * also becomes the name.
     */
    public AddonInfo(long time, String desc) {
        this(1, "0.1.0", time, desc);
    }

    public AddonInfo(int sn, @NonNull String code, long time, @Nullable String desc) {
        this(sn, code, code, time, desc);
    }

    public AddonInfo(int sn, @NonNull String code, @Nullable String name, long time, @Nullable String desc) {
        this.sn = sn;
        this.code = code;
        this.name = name;
        this.time = time;
        this.desc = desc;
    }

    /**
     * Falls back to the code when the name is null or empty, so the result is non-null whenever
     * the code is.
     */
    @NonNull
    public static String displayName(@NonNull AddonInfo info) {
        String name = info.name;
        return ObjectUtils.isEmpty(name) ? info.code : name;
    }

    public int getSerialNumber() {
        return sn;
    }

    @NonNull
    public String getCode() {
        return code;
    }

    /**
     * Keeps the serial number, name and description, but stamps the copy with TimeUtil.now()
     * instead of the old time.
     */
    public AddonInfo withCode(@NonNull String code) {
        return new AddonInfo(sn, code, name, TimeUtil.now(), desc);
    }

    @Nullable
    public String getName() {
        return name;
    }

    public AddonInfo withName(@NonNull String name) {
        return new AddonInfo(sn, code, name, TimeUtil.now(), desc);
    }

    public long getTime() {
        return time;
    }

    @Nullable
    public String getDescription() {
        return desc;
    }

    public AddonInfo withDescription(@NonNull String desc) {
        return new AddonInfo(sn, code, name, TimeUtil.now(), desc);
    }
}
