/*
 * Serializable, versioned holder for rating entries keyed by name; getRating creates an empty
 * HashMap on first use, so callers never get null and edit the live map.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RatingConfig<CO extends BookEntity> extends BookVersion implements Serializable {

    private Map<String, CO> rating;

    @NonNull
    public Map<String, CO> getRating() {
        if (this.rating == null) this.rating = new HashMap<>();
        return rating;
    }
}
