/*
 * Contract for anything that can report the id of its book.
 */
package com.melvario.yomemory.common.book;

public interface HasBookId {
    long getBookId();
}
