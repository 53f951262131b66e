package org.melvario.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Key object.
 */
public interface ObjectKey {

    /**
     * The zero id.
     */
    Long ZERO_ID = 0L;

    /**
     * Fetches object type object.
     *
     * @return entity object.
     */
    @NonNull
    String getType();

    /**
     * Method to fetch object id.
     *
     * @return object id.
     */
    long getId();

    /**
     * The interface of object has {@link ObjectKey} object.
     */
    public interface HasObjectKey {

        /**
         * Fetches the key object.
         *
         * @return key object.
         */
        ObjectKey getKey();
    }

    /**
     * Default object key.
     */
    public static class DefaultObjectKey
            implements Serializable, ObjectKey {

        /**
         * Entity class code.
         */
        @NonNull
        private final String type;

        /**
         * Object id.
         */
        private final long id;

        /**
         * Constructor.
         *
         * @param type object type.
         * @param id   object id.
         */
        public DefaultObjectKey(@NonNull final String type, final long id) {
            this.type = type;
            this.id = id;
        }

        /**
         * Constructor.
         *
         * @param key object key.
         */
        public DefaultObjectKey(@NonNull final ObjectKey key) {
            // Keeps only the type and id of the given key, whatever its class.
            this(key.getType(), key.getId());
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            // Needs the exact same class, so another ObjectKey with the same type and id is not
            // equal.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final DefaultObjectKey that = (DefaultObjectKey) o;

            if (!type.equals(that.type)) {
                return false;
            }

            return id == that.id;
        }

        @Override
        public String toString() {
            return "EditObjectKey{" + "type='" + type + '\'' + ", id=" + id + '}';
        }

        @Override
        public int hashCode() {
            // Combines the type hash with the 64-bit id folded to 32 bits as Long.hashCode does.
            int result = type.hashCode();
            result = 31 * result + (int) (id ^ (id >>> 32));
            return result;
        }

        @NonNull
        @Override
        public String getType() {
            return this.type;
        }

        @Override
        public long getId() {
            return this.id;
        }
    }
}
