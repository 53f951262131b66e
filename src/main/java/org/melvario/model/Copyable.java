package org.melvario.model;

/**
 * Interface for a copyable object.
 */
public interface Copyable
        extends Cloneable {
}
