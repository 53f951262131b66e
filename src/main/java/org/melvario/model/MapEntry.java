/*
 * A Map.Entry whose value can be replaced unless it was created as immutable. Equality and hash
 * code use only the key, so entries with the same key but different values count as equal, and a
 * HashSet keeps just one entry per key.
 */
package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

public class MapEntry<K, V> implements Map.Entry<K, V> {

    @NonNull
    private final K key;

    @Nullable
    private V value;

    /**
     * Fixed at creation: of gives a mutable entry, ofImmutable an immutable one.
     */
    private final boolean immutable;

    private MapEntry(@NonNull K key, @Nullable V value, boolean immutable) {
        this.key = key;
        this.value = value;
        this.immutable = immutable;
    }

    public static <K, V> MapEntry<K, V> of(@NonNull K key, @Nullable V value) {
        return new MapEntry<>(key, value, false);
    }

    public static <K, V> MapEntry<K, V> ofImmutable(@NonNull K key, @Nullable V value) {
        return new MapEntry<>(key, value, true);
    }

    @NonNull
    @Override
    public K getKey() {
        return key;
    }

    @Nullable
    @Override
    public V getValue() {
        return value;
    }

    /**
     * On an immutable entry this always throws and leaves the value unchanged.
     */
    @Override
    public V setValue(V value) {
        if (immutable) {
            throw new UnsupportedOperationException("value is immutable");
        }

        V old = this.value;
        this.value = value;
        return old;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a MapEntry never equals another Map.Entry implementation,
        // even one with the same key.
        if (o == null || getClass() != o.getClass()) return false;

        MapEntry<?, ?> mapEntry = (MapEntry<?, ?>) o;

        return key.equals(mapEntry.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
