/*
 * Pairs one search hit, held by the table-reference superclass, with its book. The book field is
 * package-private so this package's view holders read it directly.
 */
package com.melvario.yomemory.common.search;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;

import org.melvario.db.TableCallbacks;
import org.melvario.model.MutableObject;

public class SearchResultItem extends TableCallbacks.TableRef {

    @NonNull
    final EncryptedBook book;

    public SearchResultItem(@NonNull EncryptedBook book, @NonNull MutableObject.MutableObjectHolder value) {
        super(value);
        this.book = book;
    }
}
