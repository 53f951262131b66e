/*
 * Describes a set of rating items, with a title and a guide, as loaded from serialized data. A
 * config stays in an initializing state until initialize or accept supplies a target type. That
 * call passes the target type to every item and then clears the flag. The item accessors throw
 * IllegalStateException until this has happened.
 */
package com.melvario.yomemory.v2.book.rating;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.rating.Ratable;
import com.melvario.yomemory.common.rating.RatingRepository;

import java.io.Serializable;

public class RatingConfig implements RatingRepository<Ratable>, Serializable {

    private String title;

    private String guide;

    private RatingItem[] items;

    /**
     * Transient fields are skipped when serializing, so a deserialized config always needs
     * initialize again before its items can be used.
     */
    private transient boolean initializing = true;

    private transient String targetType;

    @Override
    public Ratable findByCode(@NonNull final String code) {
        return findItem(code);
    }

    @Override
    public void accept(@NonNull final Object target) {
        // The target must be the target-type String, or the cast throws ClassCastException.
        initialize((String) target);
    }

    private RatingConfig() {
    }

    public void initialize(@NonNull final String targetType) {
        this.targetType = targetType;
        // Each item gets its target type before the flag is cleared, so no item is reachable
        // through this config while it still has an empty type.
        for (RatingItem item : items) {
            item.initialize(targetType);
        }
        this.initializing = false;
    }

    public boolean isInitializing() {
        return initializing;
    }

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public String getGuide() {
        return guide;
    }

    public int getItemCount() {
        if (isInitializing()) {
            throw new IllegalStateException("RatingConfigObjectV2 not init");
        }
        return items.length;
    }

    public RatingItem getItem(final int index) {
        if (isInitializing()) {
            throw new IllegalStateException("RatingConfigObjectV2 not init");
        }
        return items[index];
    }

    /**
     * Matches against the item's full code, "rating/<targetType>/<code>". With target type "page"
     * and code "plot", the key must be "rating/page/plot". Returns null if nothing matches.
     */
    public RatingItem findItem(@NonNull final String key) {
        if (isInitializing()) {
            throw new IllegalStateException("RatingConfigObjectV2 not init");
        }
        for (RatingItem item : items) {
            if (item.getCode().equals(key)) {
                return item;
            }
        }
        return null;
    }

}
