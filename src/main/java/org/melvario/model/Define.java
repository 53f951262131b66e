/*
 * Holds a serializable definition with a code, name, description and a map of attribute specs
 * keyed by code. An instance stays in an initializing state until accept supplies its code. All
 * four getters throw IllegalStateException until then. accept runs once under a write lock; it
 * builds the map from the deprecated list when no map exists, or fills empty item codes from the
 * map keys. Equality and hash use the code alone.
 */
package org.melvario.model;

import android.support.annotation.NonNull;

import org.melvario.util.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 物件描述類別.
 */
public class Define implements Serializable, Consumer<String> {

    @NonNull
    private String code;
    @NonNull
    private String name;
    private String desc;
    /**
     * Stays null until accept builds it, unless deserialization has already filled it.
     */
    private HashMap<String, AttributeSpec> attribute = null;
    private transient ReadWriteLock lock = new ReentrantReadWriteLock();
    private transient boolean initializing = true;
    @Deprecated
    private ArrayList<AttributeSpec> attributes;

    /**
     * Deserialization skips field initializers, so the transient lock comes back null and the flag
     * false; both are reset here, and without this accept would throw NullPointerException.
     */
    protected Object readResolve() {
        this.lock = new ReentrantReadWriteLock();
        // accept has run exactly when the code is set.
        this.initializing = null == this.code;
        return this;
    }

    @Override
    public String toString() {
        return "YoAnyDefine{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        // The code is null until accept or deserialization sets it, so hashing and equals need it
        // set first.
        return this.code.hashCode();
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) return true;
        if (another == null || getClass() != another.getClass()) return false;

        Define that = (Define) another;
        return this.code.equals(that.code);
    }

    @Override
    public final void accept(String xstreamId) {
        // The write lock makes concurrent calls run one at a time, so only the first one to get
        // the lock sets the code.
        this.lock.writeLock().lock();
        try {
            // Later calls do nothing: after accept("a"), a call to accept("b") leaves the code as
            // "a".
            if (!this.initializing) {
                return;
            }
            this.code = xstreamId;
            this.initializing = false;
            if (this.attribute == null) {
                this.attribute = new HashMap<>();
                // Items are keyed by their own code; if two items share a code, the later one in
                // the list replaces the earlier.
                if (this.attributes != null)
                    for (AttributeSpec item : this.attributes)
                        this.attribute.put(item.getCode(), item);
            } else {
                // A map that already exists keeps its keys, and each key supplies the code for an
                // item whose code is empty.
                for (Map.Entry<String, AttributeSpec> entry : this.attribute.entrySet()) {
                    AttributeSpec item = entry.getValue();
                    if (ObjectUtils.isEmpty(item.getCode()))
                        item.setCode(entry.getKey());
                }
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public final boolean isInitializing() {
        return this.initializing;
    }

    @NonNull
    public final String getCode() {
        if (this.isInitializing())
            throw new IllegalStateException(this.name + " not initialized");

        return this.code;
    }

    @NonNull
    public final String getName() {
        if (this.isInitializing())
            throw new IllegalStateException(this.name + " not initialized");

        return this.name;
    }

    public String getDesc() {
        if (this.isInitializing())
            throw new IllegalStateException(this.name + " not initialized");
        return this.desc;
    }

    @NonNull
    public Map<String, AttributeSpec> getAttributeMap() {
        if (this.initializing)
            throw new IllegalStateException(this.name + " not initialized");
        // The read-only view stops callers from adding or removing entries.
        return Collections.unmodifiableMap(this.attribute);
    }
}
