/*
 * Holds two values as one, for use as a key or a return value. Equality compares each side with
 * ObjectUtils.equalsLoosely, and the hash mixes the two sides' own hashes.
 */
package org.melvario.model;

import org.melvario.util.ObjectUtils;

/**
 * Two values held together; equal when both values are equal.
 */
public class Pair<F, S> {

    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> that = (Pair<?, ?>) o;
        return ObjectUtils.equalsLoosely(first, that.first) && ObjectUtils.equalsLoosely(second, that.second);
    }

    @Override
    public int hashCode() {
        // A null side counts as 0, so ("a", null) hashes to "a".hashCode() * 31.
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
