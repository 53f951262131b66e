package org.melvario.model;

import android.support.annotation.NonNull;

/**
 * Base class for objects identified by a shared {@link MutableObject}.
 *
 * @param <Type> object type.
 */
public abstract class IdentifiedObject<Type extends ObjectType>
        implements MutableObject.MutableObjectHolder<Type> {

    /**
     * Excluded when this object is serialized.
     */
    @NonNull
    private final transient MutableObject<Type> identifyPlug;

    /**
     * Method to access key object.
     *
     * @return key object.
     */
    @Override
    public ObjectKey getKey() {
        return this.getPlug();
    }

    /**
     * Method to access the owner entity.
     *
     * @return owner entity.
     */
    @Override
    public Entity getOwner() {
        return this.getPlugRef();
    }

    /**
     * Constructor.
     *
     * @param clazz  object type.
     * @param gid    object gid.
     */
    protected IdentifiedObject(@NonNull final Type clazz, final long gid) {
        // Starts with no sequence (DEFAULT_ID) and the ZERO_ID id.
        this(clazz, gid, TypedItem.DEFAULT_ID, ObjectKey.ZERO_ID);
    }

    /**
     * Constructor.
     *
     * @param clazz    object type.
     * @param gid      object gid.
     * @param sequence identification.
     * @param id       identification.
     */
    protected IdentifiedObject(@NonNull final Type clazz, final long gid, final long sequence, final long id) {
        this.identifyPlug = new ObjectImpl<>(clazz, gid, sequence, id);
    }

    /**
     * Constructor.
     *
     * @param copy the object to duplicate.
     */
    protected IdentifiedObject(@NonNull final IdentifiedObject<Type> copy) {
        // The copy shares the original's identity instance, so changes to identity through either
        // holder show in both.
        this.identifyPlug = copy.identifyPlug;
    }

    @NonNull
    @Override
    public MutableObject<Type> getObject() {
        return this.identifyPlug;
    }

    /**
     * delegate to {@link #getObject()}.
     *
     * @return weave plug object.
     */
    public final MutableObject<Type> getPlug() {
        return this.getObject();
    }

    /**
     * delegate to {@link #getObject()}.
     *
     * @return weave plug object.
     */
    public final MutableObject<Type> getPlugRef() {
        return this.getObject();
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || this.getClass() != o.getClass()) {
            return false;
        }

        return this.getObject().equals(((IdentifiedObject<?>) o).getObject());
    }

    @Override
    public int hashCode() {
        return this.getObject().hashCode();
    }
}
