/*
 * A LinkedHashMap that also keeps a reverse map from each value to its key, so a key can be looked
 * up by value and no value can be bound to two different keys. put and putAll check and update the
 * reverse map, and drop the reverse entry of any value they replace. The two-argument remove
 * clears the reverse entry only when the pair was actually removed. The positional getters rely on
 * LinkedHashMap's insertion order.
 */
package org.melvario.model;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BidirectionalLinkedMap<K, V> extends LinkedHashMap<K, V> {

    private Map<V, K> value2key = new HashMap<>();

    @Override
    public V put(@NonNull K key, @NonNull V value) {
        K k = value2key.get(value);
        // Putting the same key and value again passes this check; only a different key for an
        // already bound value is rejected.
        if (null != k && !k.equals(key)) throw new IllegalArgumentException("exist key for value: " + value);

        value2key.put(value, key);
        V old = super.put(key, value);
        // Example: put("a", 1) then put("a", 2) drops 1 from the reverse map, so getKeyByValue(1,
        // def) then returns def.
        if (null != old && !old.equals(value)) value2key.remove(old);
        return old;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        K k;
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            K key = entry.getKey();
            V value = entry.getValue();
            // Nulls are rejected here because the HashMap reverse index would otherwise record
            // them.
            if (null == key) throw new NullPointerException("key is null");
            if (null == value) throw new NullPointerException("value is null");

            k = value2key.get(value);
            if (null != k && !k.equals(key)) throw new IllegalArgumentException("exist key for value: " + value);
            value2key.put(value, key);
            // Reads the current value through get because super.putAll has not yet written this
            // entry.
            V old = get(key);
            if (null != old && !old.equals(value)) value2key.remove(old);
        }

        super.putAll(map);
    }

    @Override
    public boolean remove(@NonNull Object key, @NonNull Object value) {
        boolean removed = super.remove(key, value);
        if (removed) value2key.remove(value);
        return removed;
    }

    @NonNull
    public K getKeyByValue(@NonNull V value, @NonNull K def) {
        K k = value2key.get(value);
        // A missing value yields the caller's default rather than null, which keeps the @NonNull
        // contract.
        if (null == k) return def;
        return k;
    }

    public K getKeyAt(int position) {
        // Copies the whole key set on every call, so a loop over positions costs quadratic time; a
        // position outside 0..size()-1 throws IndexOutOfBoundsException.
        return new ArrayList<K>(keySet()).get(position);
    }

    public V getValueAt(int position) {
        return get(getKeyAt(position));
    }

    public List<Pair<K, V>> toEntryList() {
        List<Pair<K, V>> result = new ArrayList<Pair<K, V>>();
        for (Map.Entry<K, V> entry : entrySet()) {
            result.add(new Pair<K, V>(entry.getKey(), entry.getValue()));
        }
        return result;
    }

}
