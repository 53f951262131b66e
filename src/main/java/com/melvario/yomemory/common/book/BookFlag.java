/*
 * Holds one package-visible enabled flag, fixed when the object is constructed.
 */
package com.melvario.yomemory.common.book;

public class BookFlag {
    final boolean enabled;

    public BookFlag(boolean enabled) {
        this.enabled = enabled;
    }
}
