package org.melvario.model;

/**
 * Timed object key.
 *
 * @param <Type> object type.
 */
public interface TimedKey<Type extends TypeDescriptor>
        extends ObjectKey {

    /**
     * Time not set.
     */
    Long DEFAULT_TIME = 0L;

    /**
     * Method to access modified time of the object.
     *
     * @return modified time.
     */
    long getModifiedTime();

    /**
     * Method to set modification time.
     *
     * @param time modification time.
     */
    void setModifiedTime(long time);

    /**
     * Method to set object id.
     *
     * @param id object id.
     */
    void setId(long id);
}
