package org.melvario.model;

import android.support.annotation.NonNull;

/**
 * Field author backs getModifiedTime and setModifiedTime, gid backs getSequence and setGid, and id
 * backs getId and setId.
 */
public class ObjectImpl<T extends TypeDescriptor> implements MutableObject<T> {

    private final T type;

    private long author;
    private long gid;
    private long id;

    public ObjectImpl(@NonNull MutableObject<T> instance) {
        this.type = instance.getEntity();
        this.author = instance.getModifiedTime();
        this.gid = instance.getSequence();
        this.id = instance.getId();
    }

    /**
     * A null argument falls back to its unset marker: DEFAULT_ID for timestamp and gid, ZERO_ID
     * for id.
     */
    public ObjectImpl(@NonNull T type, Long timestamp, Long gid, Long id) {
        this.type = type;
        this.author = (null == timestamp) ? TypedItem.DEFAULT_ID : timestamp;
        this.gid = null == gid ? TypedItem.DEFAULT_ID : gid;
        this.id = null == id ? TimedKey.ZERO_ID : id;
    }

    public ObjectImpl(@NonNull T type, long author, long gid, long id) {
        this.type = type;
        this.author = author;
        this.gid = gid;
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ObjectImpl<?> that = (ObjectImpl<?>) obj;

        if (!getEntity().equals(that.getEntity())) return false;
        if (gid != that.gid) return false;
        // When both sides have the same set gid the id is not compared; ids only decide the result
        // while gid is unset.
        if (DEFAULT_ID.longValue() != gid) return true;

        return id == that.id;
    }

    /**
     * Hashes by gid when it is set, otherwise by id.
     */
    @Override
    public int hashCode() {
        if (DEFAULT_ID.longValue() != gid) {
            return 31 * 23 + (int) (gid ^ (gid >>> 32));
        }
        return 31 * 23 + (int) (id ^ (id >>> 32));
    }

    @Override
    @NonNull
    public T getEntity() {
        return type;
    }

    @NonNull
    @Override
    public String getType() {
        return this.getEntity().getCode();
    }

    @Override
    final public long getModifiedTime() {
        return author;
    }

    @Override
    public void setModifiedTime(long author) {
        this.author = author;
    }

    @Override
    final public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        // only an unset id is replaced
        if (ZERO_ID.longValue() != this.id) return;
        this.id = id;
    }

    @Override
    final public long getSequence() {
        return gid;
    }

    // an unset gid may be assigned; once set it cannot change
    @Override
    final public void setGid(long gid) {
        // Setting the same gid again is allowed, so only a change away from a set value throws.
        if (DEFAULT_ID.longValue() != this.gid && this.gid != gid) {
            throw new UnsupportedOperationException("readonly");
        }
        this.gid = gid;
    }

}
