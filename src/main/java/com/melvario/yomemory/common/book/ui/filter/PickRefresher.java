/*
 * One-method callback whose refresh takes no arguments and returns nothing.
 */
package com.melvario.yomemory.common.book.ui.filter;

public interface PickRefresher {
    void refresh();
}
