/*
 * Holds one rating scheme read from JSON: overall rating items, per-attribute ratings, weights and
 * nested schemes for addons. init must run first, because most lookups throw IllegalStateException
 * while the scheme is still initializing. init numbers items and attributes by their declared
 * order, parses the weight keys into weightData and initializes each addon scheme. The scheme is
 * itself a RatingConfigItem, so it carries its own name, hint and star levels under the overall
 * code "$".
 */
package com.melvario.yomemory.v4.book.rating;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.melvario.yomemory.common.rating.Ratable;
import com.melvario.yomemory.common.rating.RatingRepository;

import org.melvario.model.DoubleKeyMap;
import org.melvario.util.CollectionUtils;

public class RatingConfig extends RatingConfigItem implements RatingRepository<Ratable> {
    public static final String OVERALL_MARK = "$";
    public static final String ATTR_MARK = "#";
    public static final String ADDON_MARK = "@";
    @Nullable
    private LinkedHashMap<String, RatingConfigItem> item;
    @Nullable
    private LinkedHashMap<String, RatingConfigItem> attr;
    /**
     * Raw weights keyed by a marker-prefixed code, such as "#color" for an attribute or "$quality"
     * for a rating item; init splits them into weightData.
     */
    private Map<String, Integer> weight;
    @Nullable
    private Map<String, RatingConfig> addon;
    /**
     * Transient, so it is never read from JSON; the constructor creates it and init fills it.
     */
    private transient DoubleKeyMap<Kind, String, Integer> weightData;

    @Nullable
    @Override
    public Ratable findByCode(@NonNull String code) {
        return findItem(code);
    }

    /**
     * Fulfils the RatingRepository contract; the scope must be a String, since it is cast and
     * passed to init.
     */
    @Override
    public void accept(@NonNull Object scope) {
        init((String) scope);
    }

    private RatingConfig() {
        weightData = new DoubleKeyMap<>();
    }

    public void init(@NonNull String ref) {
        // Show order follows the declaration order in the config
        if (!CollectionUtils.isEmpty(item)) {
            int i = 0;
            for (Map.Entry<String, RatingConfigItem> e : item.entrySet()) {
                e.getValue().init(e.getKey(), i);
                i++;
            }
        }
        if (!CollectionUtils.isEmpty(attr)) {
            int i = 0;
            for (Map.Entry<String, RatingConfigItem> e : attr.entrySet()) {
                e.getValue().init(e.getKey(), i);
                i++;
            }
        }
        // For example, "#color"=3 is stored under OBJECT_ATTR and "color" with weight 3; a key
        // without one of the three markers is skipped.
        if (!CollectionUtils.isEmpty(weight)) {
            for (Map.Entry<String, Integer> e : weight.entrySet()) {
                Kind kind = Kind.fromPrefix(e.getKey());
                if (kind == null) continue;
                weightData.put(kind, e.getKey().substring(kind.prefix.length()), e.getValue());
            }
        }
        if (!CollectionUtils.isEmpty(addon)) {
            for (Map.Entry<String, RatingConfig> e : addon.entrySet()) {
                e.getValue().init(ref);
            }
        }
        // This scheme's own star levels are set up last. The call throws when the scheme has no
        // star map, and only after it succeeds are the guarded lookups unlocked.
        super.initDefault();
    }

    @Override
    public String getLabel() {
        return getNameDesc().toString();
    }

    /**
     * Returns a copy, so callers can change it without touching the config; it is empty when no
     * items are configured.
     */
    public LinkedHashMap<String, RatingConfigItem> getItems() {
        return item == null ? new LinkedHashMap<String, RatingConfigItem>() :
                new LinkedHashMap<>(item);
    }

    public int getItemCount() {
        return item == null ? 0 : item.size();
    }

    @Nullable
    public RatingConfigItem findItem(@NonNull String code) {
        if (isInitializing()) throw new IllegalStateException("RatingConfig not init");
        return item == null ? null : item.get(code);
    }

    /**
     * After init each item's show order equals its position, so the first loop finds it. The
     * fallback takes the idx-th key in declaration order and throws IndexOutOfBoundsException when
     * idx is outside 0..size-1. This lookup does not check initialization.
     */
    public RatingConfigItem findItemByOrder(int idx) {
        if (item == null) throw new IllegalArgumentException("config item is null");
        for (RatingConfigItem ratingConfigItem : item.values()) {
            if (ratingConfigItem.getShowOrder() == idx) return ratingConfigItem;
        }
        ArrayList<String> keys = new ArrayList<>(item.keySet());
        return item.get(keys.get(idx));
    }

    /**
     * Returns the live map, not a copy; null when no attributes are configured.
     */
    @Nullable
    public LinkedHashMap<String, RatingConfigItem> getAttrs() {
        return attr;
    }

    @Nullable
    public RatingConfigItem findAttr(@NonNull String code) {
        if (isInitializing()) throw new IllegalStateException("RatingConfig not init");
        return attr == null ? null : attr.get(code);
    }

    public RatingConfig findAddon(@NonNull String type) {
        if (isInitializing()) throw new IllegalStateException("RatingConfig not init");
        return addon == null ? null : addon.get(type);
    }

    public boolean isWeightEmpty() {
        return weightData.isEmpty();
    }

    /**
     * Weights that were never configured read as 0.
     */
    public int getWeight(@NonNull Kind kind, @NonNull String code) {
        if (isInitializing()) throw new IllegalStateException("RatingConfig not init");
        Integer weight = weightData.get(kind, code);
        return weight == null ? 0 : weight;
    }

    public enum Kind {
        OBJECT_ATTR(ATTR_MARK),
        RATING_ITEM(OVERALL_MARK),
        ADDON_OBJECT(ADDON_MARK);

        private final String prefix;

        Kind(String prefix) {
            this.prefix = prefix;
        }

        @Nullable
        static Kind fromPrefix(@NonNull String prefixedCode) {
            // The three markers are distinct single characters, so at most one kind matches.
            for (Kind kind : values()) {
                if (prefixedCode.startsWith(kind.prefix)) return kind;
            }
            return null;
        }
    }
}
