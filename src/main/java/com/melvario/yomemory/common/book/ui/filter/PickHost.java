/*
 * Marker interface with no members, used to type the filter page's host.
 */
package com.melvario.yomemory.common.book.ui.filter;

public interface PickHost {

}
