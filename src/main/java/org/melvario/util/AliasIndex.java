/*
 * Indexes Synonyms groups by each of their keys so that any one key resolves to the group that
 * holds it. register merges a new group into the first registered group it overlaps. lookup, find
 * and unregister all resolve through the shared keyToTag map, so a group must be registered before
 * it can be found or removed.
 */
package org.melvario.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.melvario.model.Synonyms;

class AliasIndex {
    /**
     * Each key of a registered group maps to the same group object, so one group appears once per
     * key.
     */
    private final Map<Object, Synonyms> keyToTag = new HashMap<>();

    public Synonyms register(Synonyms tag) {
        for (Object key : tag.toList()) {
            // Only the first key that is already indexed triggers a merge; the merged group is
            // then written under all of its keys and returned in place of tag.
            if (keyToTag.containsKey(key)) {
                Synonyms merged = new Synonyms(keyToTag.get(key), tag);
                for (Object mergedKey : merged.toList()) {
                    keyToTag.put(mergedKey, merged);
                }
                return merged;
            }
        }
        for (Object key : tag.toList()) {
            keyToTag.put(key, tag);
        }
        return tag;
    }

    public Synonyms lookup(Synonyms tag) {
        if (tag == null) return null;

        if (keyToTag.containsKey(tag.first())) {
            return keyToTag.get(tag.first());
        }
        for (Object key : tag.toList()) {
            if (keyToTag.containsKey(key)) {
                return keyToTag.get(key);
            }
        }
        return null;
    }

    public Synonyms find(Object key) {
        if (Synonyms.class.isInstance(key)) {
            return lookup((Synonyms) key);
        } else {
            return keyToTag.get(key);
        }
    }

    public void unregister(Synonyms tag) {
        if (tag == null) return;
        // Removal goes by the indexed group, not by the argument, so keys that the caller's tag
        // lacks are dropped too.
        Synonyms mainTag = lookup(tag);
        if (mainTag == null) return;
        for (Object mainTagKey : mainTag.toList()) {
            keyToTag.remove(mainTagKey);
        }
    }

    public final void registerAll(Collection<Synonyms> tags) {
        if (CollectionUtils.isEmpty(tags)) return;
        for (Synonyms tag : tags) {
            register(tag);
        }
    }

    public void registerIndex(AliasIndex index) {
        if (index == null) return;
        // values() repeats a group once per key, and the HashSet collapses those repeats before
        // the groups are registered again.
        registerAll(new HashSet<>(index.keyToTag.values()));
    }

    public void clear() {
        keyToTag.clear();
    }
}
