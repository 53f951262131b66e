/*
 * Defines one rateable item: a code, a display name, a hint and a map from star levels to labels.
 * The item stays in the initializing state until init or initDefault assigns its code and show
 * order and validates the star map. Until then getCode and getNameDesc throw
 * IllegalStateException.
 */
package com.melvario.yomemory.v4.book.rating;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import com.melvario.yomemory.common.rating.Ratable;

import org.melvario.model.Message2;
import org.melvario.util.ObjectUtils;

public class RatingConfigItem implements Ratable {
    public static final String TYPE_NAME = "RatingConfigItemV4";
    private String code;
    private String name;
    private String hint;
    private Map<String, String> star;
    /**
     * Transient fields are not read from JSON, so init sets them again after every load.
     */
    private transient boolean initializing = true;
    private transient Message2 nameDesc;
    private transient int showOrder;

    RatingConfigItem() {
        initializing = true;
    }

    /**
     * RatingConfig uses this for its own overall entry.
     */
    void initDefault() {
        code = RatingConfig.OVERALL_MARK;
        showOrder = 0;
        buildStarMap();
        initializing = false;
    }

    public final boolean isInitializing() {
        return initializing;
    }

    void init(@NonNull String code, int showOrder) {
        this.code = code;
        this.showOrder = showOrder;
        buildStarMap();
        initializing = false;
    }

    @NonNull
    @Override
    public String getCode() {
        if (isInitializing()) throw new IllegalStateException("RatingItem not init: " + code);
        return code;
    }

    @NonNull
    @Override
    public Message2 getNameDesc() {
        if (isInitializing()) throw new IllegalStateException("RatingItem not init");
        // The name is wrapped once and then cached.
        if (nameDesc == null) nameDesc = Message2.of(name);
        return nameDesc;
    }

    @Override
    public String getGuide() {
        return hint;
    }

    public int getShowOrder() {
        return showOrder;
    }

    /**
     * Builds a fresh map on each call, so callers may change it; init calls it only to validate.
     */
    @NonNull
    public Map<Integer, String> buildStarMap() {
        if (star == null) {
            throw new IllegalArgumentException("RatingItem star not config: " + name);
        }
        Map<Integer, String> map = new HashMap<>();
        for (Map.Entry<String, String> entry : star.entrySet()) {
            // Keys must parse as whole numbers from 1 to 5; a key that cannot be parsed falls back
            // to -1 and is rejected.
            int i = (int) ObjectUtils.toLong(entry.getKey(), -1L);
            if (i <= 0 || i > 5) {
                throw new IllegalArgumentException(
                        "RatingItem star config error, item=" + name + ", invalid star=" + entry.getKey());
            }
            map.put(i, entry.getValue());
        }
        // Stars must be numbered 1..n without gaps
        int ratingLevel = map.size();
        // For example, keys 1, 2 and 4 give a size of 3, so the loop checks 1 to 3 and fails on
        // the missing 3.
        for (int i = 1; i <= ratingLevel; i++) {
            if (!map.containsKey(i)) {
                throw new IllegalArgumentException(
                        "RatingItem star config error, item=" + name + ", missing star: " + i);
            }
        }
        return map;
    }

    @NonNull
    @Override
    public String getClazz() {
        return TYPE_NAME;
    }
}
