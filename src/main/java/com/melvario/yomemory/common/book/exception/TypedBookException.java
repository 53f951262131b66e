/*
 * Book error naming an item type, kept as its code string, together with an item id.
 */
package com.melvario.yomemory.common.book.exception;

import android.support.annotation.NonNull;

import org.melvario.model.TypeDescriptor;

public class TypedBookException extends BookException {

    private final String type;
    private final long id;

    public TypedBookException(long bookId, @NonNull TypeDescriptor type, long id) {
        super(bookId);
        this.type = type.getCode();
        this.id = id;
    }

    /**
     * When only a type code is given there is no item id, so id is set to Long.MAX_VALUE.
     */
    public TypedBookException(long bookId, @NonNull String type) {
        super(bookId);
        this.type = type;
        this.id = Long.MAX_VALUE;
    }
}
