/*
 * Base pick model that ties a pick list to the single book named in its URI, and serves BookOwner
 * callers with that book's id and accessor. Subclass constructors run after this one and can read
 * getStatus to learn whether a book was found.
 */
package com.melvario.yomemory.common.book.ui.tag.pick;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.exception.BookOpenException;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;
import com.melvario.yomemory.common.ui.pick.PickModel;

import org.melvario.model.MapEntry;
import org.melvario.mvc.Model;

/**
 * Resolves the book from the URI once, at construction. If that fails, the id is
 * EncryptedBook.DEFAULT_ID, the status is INVALID, and getBook throws.
 */
public abstract class AbstractBookModel<T> extends PickModel<T> implements BookOwner {

    /**
     * Taken from the resolved entry's key. It stays EncryptedBook.DEFAULT_ID when resolution
     * fails, so getBookId never throws.
     */
    private final long bookGid;
    private final BookAccessor bookContext;

    protected AbstractBookModel(@Nullable Uri uri) {
        super(uri);
        // This model is passed in as the owner. The entry's key is the book id and its value the
        // accessor, and both are cast below.
        final MapEntry entry = BookDependentPageModel.resolveBookFromUri(this, uri);
        if (null == entry) {
            this.bookGid = EncryptedBook.DEFAULT_ID;
            this.bookContext = null;
            setStatus(Model.LoadState.INVALID);
        } else {
            this.bookGid = (Long) entry.getKey();
            this.bookContext = (BookAccessor) entry.getValue();
            // NEED_LOAD lets the page's loadData run, though a subclass constructor may still
            // replace this status.
            setStatus(Model.LoadState.NEED_LOAD);
        }

    }

    @Override
    public final long getBookId() {
        return bookGid;
    }

    @NonNull
    @Override
    public final BookAccessor getBook() {
        if (null == bookContext) {
            throw new BookOpenException(bookGid);
        }
        return bookContext;
    }
}
