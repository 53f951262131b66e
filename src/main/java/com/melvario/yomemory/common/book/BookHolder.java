/*
 * Has a book id and returns a non-null book accessor of type B.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;

public interface BookHolder<B extends BookAccessor> extends HasBookId {
    @NonNull
    B getBook();
}
