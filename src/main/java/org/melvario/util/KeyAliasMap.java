/*
 * Stores values under Synonyms groups so that a value can be reached by any alias in its group. An
 * AliasIndex resolves single keys or groups to the registered group object, and entries is keyed
 * by that same object. put, remove and putAll therefore update the index and entries together to
 * keep them in step. The ordered flag selects a LinkedHashMap, which keeps insertion order for
 * values and entrySet.
 */
package org.melvario.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.melvario.model.Pair;
import org.melvario.model.Synonyms;

public class KeyAliasMap<V> {
    private final AliasIndex index = new AliasIndex();
    private final Map<Synonyms, V> entries;

    public KeyAliasMap(@NonNull KeyAliasMap other) {
        // The copy keeps the source's ordering choice. Values are shared, not cloned, and the
        // source's groups are registered again into this map's own index.
        if (LinkedHashMap.class.isInstance(other.entries)) {
            entries = new LinkedHashMap<>();
        } else {
            entries = new HashMap<>();
        }
        entries.putAll(other.entries);
        index.registerIndex(other.index);
    }

    public KeyAliasMap(boolean ordered) {
        if (ordered) {
            entries = new LinkedHashMap<>();
        } else {
            entries = new HashMap<>();
        }
    }

    public int size() {
        return entries.size();
    }

    public boolean contains(Object... objects) {
        for (Object obj : objects) {
            // True as soon as any argument resolves through the index, whether it is a plain key
            // or a Synonyms group.
            if (index.find(obj) != null) return true;
        }
        return false;
    }

    //find value by some keys
    @Nullable
    public V get(Object... keys) {
        // Unlike contains, this scans the entries rather than the index. Entries form the outer
        // loop, so when several keys match different groups, the first entry in iteration order
        // wins, not the first key.
        if (CollectionUtils.isEmpty(keys)) return null;
        for (Map.Entry<Synonyms, V> entry : entrySet()) {
            for (Object key : keys) {
                if (key == null) continue;
                //in case key is array
                if (key.getClass().isArray()) {
                    // Array elements are read reflectively, so primitive arrays work too; nested
                    // arrays are expanded only one level.
                    int len = Array.getLength(key);
                    for (int i = 0; i < len; i++) {
                        Object k = Array.get(key, i);
                        if (entry.getKey().contains(k)) {
                            return entry.getValue();
                        }
                    }
                } else {
                    if (entry.getKey().contains(key)) {
                        return entry.getValue();
                    }
                }
            }
        }
        return null;
    }

    //put single name
    public Pair<Synonyms, V> put(@NonNull String originName, @NonNull V newValue) {
        Synonyms tag = index.find(originName);
        // A name that already belongs to a group replaces that group's value instead of creating a
        // new group.
        if (tag != null) {
            entries.put(tag, newValue);
            return new Pair<>(tag, newValue);
        }

        Synonyms newTag = new Synonyms(originName);
        tag = index.register(newTag);
        entries.put(tag, newValue);
        return new Pair<>(tag, newValue);
    }

    //put multiple names
    public Pair<Synonyms, V> put(@NonNull Synonyms tag, @NonNull V newValue) {
        Synonyms eTag = index.lookup(tag);
        // The old entry is removed first because register may return a merged group object, which
        // is a different map key; otherwise the old value would stay under the stale group.
        if (eTag != null) {
            entries.remove(eTag);
        }
        eTag = index.register(tag);
        entries.put(eTag, newValue);
        return new Pair<>(eTag, newValue);
    }

    public void remove(Object... keys) {
        for (Object key : keys) {
            // Unknown keys are skipped; a known key drops every alias of its group from the index,
            // along with the entry.
            Synonyms tag = index.find(key);
            if (tag == null) continue;
            index.unregister(tag);
            entries.remove(tag);
        }
    }

    public void putAll(@Nullable KeyAliasMap<? extends V> setMap) {
        if (setMap == null) return;
        // The source index is merged before the entries are copied under the source's group
        // objects.
        index.registerIndex(setMap.index);
        //noinspection unchecked
        entries.putAll((Map<? extends Synonyms, ? extends V>) setMap.entries);
    }

    public void clear() {
        index.clear();
        entries.clear();
    }

    @NonNull
    public Collection<V> values() {
        return entries.values();
    }

    @NonNull
    public Set<Map.Entry<Synonyms, V>> entrySet() {
        // The wrapper blocks changes made through the set but still reflects later puts and
        // removals.
        return Collections.unmodifiableSet(entries.entrySet());
    }

    @Nullable
    public Synonyms findTag(Object... keys) {
        if (keys == null) return null;
        for (Object key : keys) {
            Synonyms lookup = index.find(key);
            if (lookup != null) return lookup;
        }
        return null;
    }
}
