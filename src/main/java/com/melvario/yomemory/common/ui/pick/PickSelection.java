/*
 * Selection model keyed by K that records which keys are chosen and whether at most one may be.
 * PickSelectionImpl keeps a copy of the original keys next to the live selection, so it can tell
 * whether a key or the whole set has moved from where it began. It raises its change flags
 * whenever a setSelected call leaves the selection different from the original.
 */
package com.melvario.yomemory.common.ui.pick;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.util.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Selection interface.
 *
 * @param <K> key type
 */
public interface PickSelection<K> extends Flagged {
    boolean isSelected(@Nullable K key);

    boolean setSelected(@Nullable K key, boolean selected);

    boolean isSingle();

    class PickSelectionImpl<K> implements PickSelection<K> {
        /**
         * Baseline for isChanged and for setSelected's result; nothing in this class changes it
         * after construction.
         */
        private final Set<K> original = new HashSet<K>();
        private final Set<K> selected = new HashSet<K>();
        private final boolean single;
        private FlagPair changeTracker = new FlagPair();

        public PickSelectionImpl(boolean single, Collection<K> original, Collection<K> selected) {
            this.single = single;
            CollectionUtils.addCollectionItems(this.original, original);
            CollectionUtils.addCollectionItems(this.selected, selected);
        }

        /**
         * Uses the same keys for both sets, so isChanged is false until a key is toggled.
         */
        public PickSelectionImpl(boolean single, Collection<K> items) {
            this(single, items, items);
        }

        @Override
        public boolean isSingle() {
            return single;
        }

        @NonNull
        public Set<K> getSelected() {
            // Returns the live set itself, so callers that change it bypass the change flags.
            return selected;
        }

        @Override
        public boolean isSelected(@Nullable K key) {
            if (key == null) {
                return false;
            }
            return selected.contains(key);
        }

        @Override
        public boolean setSelected(@Nullable K key, boolean selected) {
            if (key == null) {
                return false;
            }
            try {
                // Selecting replaces the whole set with the key; deselecting empties the set only
                // if that key was the chosen one. The result is whether the set now equals the
                // original.
                if (single) {
                    if (selected) {
                        this.selected.clear();
                        this.selected.add(key);
                    } else {
                        if (this.selected.contains(key)) {
                            this.selected.clear();
                        }
                    }
                    return this.original.equals(this.selected);
                } else {
                    // Returns whether this key now differs from its original state; with original
                    // {a}, selecting b or deselecting a returns true, and selecting a returns
                    // false.
                    if (selected) {
                        if (!this.selected.contains(key)) {
                            this.selected.add(key);
                        }
                        return !this.original.contains(key);
                    }
                    if (this.selected.contains(key)) {
                        this.selected.remove(key);
                    }
                    return this.original.contains(key);
                }
            } finally {
                // Runs after either branch; this class only raises the flags and never lowers
                // them.
                if (isChanged()) {
                    changeTracker.enableSecond();
                    changeTracker.enableFirst();
                }
            }
        }

        public boolean isChanged() {
            // With original {a, b} and selected {a, c} the sizes match, but b is missing, so the
            // result is true.
            if (original.size() != selected.size()) {
                return true;
            }
            for (K key : original) {
                if (!selected.contains(key)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public FlagPair getFlags() {
            return changeTracker;
        }
    }
}
