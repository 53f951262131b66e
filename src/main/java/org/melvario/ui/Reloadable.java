package org.melvario.ui;

/**
 * Single hook asking the implementer to load its content again.
 */
public interface Reloadable {
    void reload();
}
