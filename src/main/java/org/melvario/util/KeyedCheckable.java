/*
 * Extends Checkable with a checked-state getter and a key of type K.
 */
package org.melvario.util;

public interface KeyedCheckable<K> extends Checkable {
    boolean isChecked();
    K getKey();
}
