/*
 * Declares a setter for a checked flag.
 */
package org.melvario.util;

public interface Checkable {
    void setChecked(boolean checked);
}
