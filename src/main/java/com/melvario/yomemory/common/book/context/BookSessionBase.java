/*
 * Empty base tying a book type, its context and its cache together.
 */
package com.melvario.yomemory.common.book.context;

public class BookSessionBase<B extends BookType, D extends BookContext, F extends BookDbCache<B, D>> {
}
