/*
 * Called by the filter page after a pick replaces the book selection.
 */
package com.melvario.yomemory.common.book.ui.filter;

public interface PickListener {
    void onChanged();
}
