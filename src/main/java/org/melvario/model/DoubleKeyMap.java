package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map structure for two-dimension based map.
 *
 * @param <K1> first key type.
 * @param <K2> second key type.
 * @param <V>  value type.
 */
public class DoubleKeyMap<K1, K2, V> {

    /**
     * Map of first key to map of second key to value.
     */
    private Map<K1, Map<K2, V>> byFirst = new HashMap<>();

    /**
     * Map of second key to map of first key to value.
     */
    private Map<K2, Map<K1, V>> bySecond = new HashMap<>();

    /**
     * Flag for whether the map has changed.
     */
    private boolean dirty = false;

    /**
     * cached map size.
     */
    private int cachedSize;

    /**
     * Put all entries from <code>other</code> to map <code>map</code>.
     *
     * @param map   map to update.
     * @param k1    first key.
     * @param other newly map of entries to update.
     * @param <K1>  key first type.
     * @param <K2>  key second type.
     * @param <V>   value type.
     * @return true if anything was put.
     */
    private static <K1, K2, V> boolean putNested(@NonNull final Map<K1, Map<K2, V>> map, @NonNull final K1 k1,
            @Nullable final Map<K2, V> other) {
        // A null or empty map changes nothing and returns false, so the caller skips rebuilding
        // the second view.
        if (CollectionUtils.isEmpty(other)) {
            return false;
        }

        Map<K2, V> innerMap = map.get(k1);
        if (null == innerMap) {
            // Stores the caller's map itself. Later changes made by the caller, and clear() here,
            // act on that same map.
            map.put(k1, other);
        } else {
            innerMap.putAll(other);
        }

        return true;
    }

    /**
     * Inverts a two-level map, swapping the first and second keys.
     */
    @NonNull
    private static <K1, K2, V> Map<K2, Map<K1, V>> invert(Map<K1, Map<K2, V>> maps) {
        // Builds new inner maps and skips null ones. Example: {a: {x: 1}} becomes {x: {a: 1}}.
        final Map<K2, Map<K1, V>> results = new HashMap<>();

        K1 k1;
        Map<K2, V> entries;
        K2 k2;
        Map<K1, V> temp;
        for (final Map.Entry<K1, Map<K2, V>> e1 : maps.entrySet()) {
            k1 = e1.getKey();
            entries = e1.getValue();

            if (null == entries) {
                continue;
            }

            for (final Map.Entry<K2, V> e2 : entries.entrySet()) {
                k2 = e2.getKey();
                temp = results.get(k2);
                if (null == temp) {
                    temp = new HashMap<>();
                    results.put(k2, temp);
                }

                temp.put(k1, e2.getValue());
            }
        }

        return results;
    }

    /**
     * Method to get the second-key map of given first key.
     *
     * @param first first-dimension key.
     * @return unmodifiable second-key map, or null.
     */
    @Nullable
    public Map<K2, V> getByFirst(@NonNull final K1 first) {
        final Map<K2, V> entityMap = byFirst.get(first);
        // A read-only view of the live inner map, or null if the key was never used.
        return null == entityMap ? null : Collections.unmodifiableMap(entityMap);
    }

    /**
     * Method to get the first-key map of given second key.
     *
     * @param second second-dimension key.
     * @return unmodifiable first-key map, or null.
     */
    @Nullable
    public Map<K1, V> getBySecond(@NonNull final K2 second) {
        final Map<K1, V> entityMap = bySecond.get(second);
        return null == entityMap ? null : Collections.unmodifiableMap(entityMap);
    }

    /**
     * Method to get all keys used by the map.
     *
     * @return all keys used by the map.
     */
    public Set<K1> keys() {
        // The live key set of the first dimension only.
        return byFirst.keySet();
    }

    /**
     * Method to get all values used by the map.
     *
     * @return all values used by the map.
     */
    public List<V> values() {
        // Null values are skipped, so an entry put with a null value is not counted by size.
        final List<V> values = new ArrayList<>();
        for (final Map<K2, V> versus : byFirst.values()) {
            if (null == versus) {
                continue;
            }

            for (final V v : versus.values()) {
                if (null == v) {
                    continue;
                }

                values.add(v);
            }
        }

        return values;
    }

    /**
     * Method to get all second-key maps.
     *
     * @return maps keyed by second key.
     */
    public Collection<Map<K2, V>> firstMaps() {
        return byFirst.values();
    }

    /**
     * Method to get all first-key maps.
     *
     * @return maps keyed by first key.
     */
    public Collection<Map<K1, V>> secondMaps() {
        return bySecond.values();
    }

    /**
     * Fetches the reference of entry set of first dimension keys.
     *
     * @return unmodifiable map object.
     */
    public Set<Map.Entry<K1, Map<K2, V>>> entries() {
        return Collections.unmodifiableSet(byFirst.entrySet());
    }

    /**
     * Fetches the reference of entry set of second dimension keys.
     *
     * @return unmodifiable map object.
     */
    public Set<Map.Entry<K2, Map<K1, V>>> secondEntries() {
        return Collections.unmodifiableSet(bySecond.entrySet());
    }

    /**
     * Method to get the value of given two-dimension key.
     *
     * @param k1 first key.
     * @param k2 second kye.
     * @return the value corresponding to given two-dimension key.
     */
    @Nullable
    public V get(@NonNull final K1 k1, @NonNull final K2 k2) {
        final Map<K2, V> innerMap = byFirst.get(k1);
        return null == innerMap ? null : innerMap.get(k2);
    }

    /**
     * Put the value of given two-dimension key.
     *
     * @param k1 first key.
     * @param k2 second kye.
     * @param v  the value corresponding to given two-dimension key.
     */
    public void put(@NonNull final K1 k1, @NonNull final K2 k2, @Nullable final V v) {
        // Marked dirty first so size recounts after this change.
        dirty = true;

        Map<K2, V> entityMap = byFirst.get(k1);
        if (null == entityMap) {
            entityMap = new HashMap<>();
            byFirst.put(k1, entityMap);
        }

        entityMap.put(k2, v);

        Map<K1, V> versus = bySecond.get(k2);
        if (null == versus) {
            versus = new HashMap<>();
            bySecond.put(k2, versus);
        }

        // Both views are updated together, so byFirst and bySecond always hold the same pairs.
        versus.put(k1, v);
    }

    /**
     * Method to batch merge first-dimension entries.
     *
     * @param k1     first-dimension key.
     * @param second map to be merged.
     */
    public void putAllByFirst(@NonNull final K1 k1, @Nullable final Map<K2, V> second) {
        dirty = true;
        if (putNested(byFirst, k1, second)) {
            // Rebuilds the whole second view, at a cost proportional to all entries, not just the
            // merged ones.
            bySecond = invert(byFirst);
        }
    }

    /**
     * Methot to batch overwrite first dimension entries.
     *
     * @param k1 first dimension key.
     * @param v  first dimension map values.
     */
    public void replaceByFirst(@NonNull final K1 k1, @Nullable final Map<K2, V> v) {
        dirty = true;

        // A null map is allowed and stored as is; invert skips it.
        byFirst.put(k1, v);

        // Any earlier second-view entries under k1 disappear, because the view is rebuilt from
        // byFirst.
        bySecond = invert(byFirst);
    }

    /**
     * Methot to batch overwrite second dimension entries.
     *
     * @param k2 second dimension key.
     * @param v  second dimension map values.
     */
    public void replaceBySecond(@NonNull final K2 k2, @Nullable final Map<K1, V> v) {
        dirty = true;

        bySecond.put(k2, v);

        // The reverse case: the first view is rebuilt from bySecond.
        byFirst = invert(bySecond);
    }

    /**
     * Methot to append another map to the current map.
     *
     * @param strings other map.
     */
    public void putAll(DoubleKeyMap<K1, K2, V> strings) {
        // Goes through put for each entry, so both views stay in step without a full rebuild.
        for (Map.Entry<K1, Map<K2, V>> entry1 : strings.entries()) {
            if (null == entry1.getValue()) {
                continue;
            }

            for (Map.Entry<K2, V> entry2 : entry1.getValue().entrySet()) {
                put(entry1.getKey(), entry2.getKey(), entry2.getValue());
            }
        }
    }

    /**
     * Remove all the entries of current map.
     */
    public void clear() {
        dirty = true;

        // Also empties the inner maps, including any map a caller passed in through putAllByFirst
        // or the replace methods.
        for (final Map<K2, V> entries : byFirst.values()) {
            if (null == entries) {
                continue;
            }

            entries.clear();
        }
        byFirst.clear();

        for (final Map<K1, V> entries : bySecond.values()) {
            if (null == entries) {
                continue;
            }

            entries.clear();
        }
        bySecond.clear();
    }

    /**
     * Method to get the map size.
     *
     * @return size of current map.
     */
    public int size() {
        // The count of non-null values, recomputed only after a change. Example: put(a,x,1) then
        // put(a,y,null) gives 1.
        if (dirty) {
            cachedSize = values().size();
            dirty = false;
        }

        return cachedSize;
    }

    /**
     * @return true if there is no elements in the map, otherwise false.
     */
    public boolean isEmpty() {
        // True when no non-null value is stored, even if keys with null values remain.
        return size() <= 0;
    }
}
