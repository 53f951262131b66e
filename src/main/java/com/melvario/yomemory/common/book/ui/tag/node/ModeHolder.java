/*
 * Holds a single FlipMode that is fixed when the holder is built.
 */
package com.melvario.yomemory.common.book.ui.tag.node;

public class ModeHolder {
    private final FlipMode mode;

    public ModeHolder(FlipMode flipMode) {
        this.mode = flipMode;
    }
}
