/*
 * Immutable holder for one long value set at construction.
 */
package com.melvario.yomemory.common.service;

public class ValueHolder {

    private final long value;

    public ValueHolder(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
