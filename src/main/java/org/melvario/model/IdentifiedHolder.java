/*
 * Wraps a value in a MutableObject that carries its identity (id, sequence, modified time). Every
 * accessor (getKey, getOwner, getObject, getIdentifyPlug, getIdentifyPlugCopy) returns that same
 * wrapper instance. clone and copy build a new holder around a new ObjectImpl made from the
 * source's wrapper, so the copy does not share the wrapper object itself.
 */
package org.melvario.model;

import android.support.annotation.NonNull;

/**
 * YoIdentifyHolder<br>
 */
public class IdentifiedHolder<T extends AbstractDefine> implements Copyable, MutableObject.MutableObjectHolder<T> {

    /**
     * The single identity wrapper, fixed at construction and returned by every accessor.
     */
    private final MutableObject<T> identifyPlug;

    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public ObjectKey getKey() {
        return this.getIdentifyPlug();
    }

    @Override
    public Entity getOwner() {
        return this.getIdentifyPlugCopy();
    }

    public IdentifiedHolder(final IdentifiedHolder<T> src) {
        // The copy gets a new ObjectImpl made from the source's wrapper rather than a reference to
        // that wrapper.
        this.identifyPlug = new ObjectImpl<>(src.getObject());
    }

    public IdentifiedHolder(final MutableObject<T> identifyPlug) {
        this.identifyPlug = identifyPlug;
    }

    public IdentifiedHolder(final T value) {
        // Identity fields start at the shared default id and default time constants.
        this.identifyPlug = new ObjectImpl<>(value, TypedItem.DEFAULT_ID, TypedItem.DEFAULT_ID, TimedKey.DEFAULT_TIME);
    }

    public IdentifiedHolder(@NonNull final T value, final long id, final long sequence, final long modifiedTime) {
        this.identifyPlug = new ObjectImpl<>(value, id, sequence, modifiedTime);
    }

    // region Object methods

    public Copyable copy() {
        return new IdentifiedHolder<>(this);
    }

    @Override
    public MutableObject<T> getObject() {
        return this.identifyPlug;
    }

    public MutableObject<T> getIdentifyPlug() {
        return this.getObject();
    }

    public MutableObject<T> getIdentifyPlugCopy() {
        // Returns the shared wrapper itself, the same as getObject, not a new copy.
        return this.getObject();
    }

    // endregion

    public String lookupValue(@NonNull final String attr) {
        // Always returns null, whatever attribute is asked for.
        return null;
    }

}
