/*
 * Declares one method for setting an object's selected state as a boolean.
 */
package org.melvario.ui;

public interface Selectable {
    void setSelected(boolean selected);
}
