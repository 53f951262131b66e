/*
 * Joins raw BookHolder with HasBookId and adds no methods.
 */
package com.melvario.yomemory.common.book;

public interface BookOwner extends BookHolder, HasBookId {
}
