/*
 * Photo map model bound to the one book named by the "book" query parameter of the page URI. The
 * constructor opens that book once and keeps its accessor. getBook and getEncryptedBook hand the
 * accessor out and throw when it could not be opened. The map options depend on the book's format
 * version.
 */
package com.melvario.yomemory.common.book.ui.map.photo;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookOpenException;
import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.map.MapPageOptions;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import org.melvario.model.TypedItem;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;
import org.melvario.model.Message2;
import org.melvario.model.DrawableDescriptor;
import org.melvario.util.LogUtil;

public class SingleBookPhotoMapModel extends PhotoMapModel implements BookOwner {

    /**
     * The id from the URI, or TypedItem.DEFAULT_ID when the URI gives none.
     */
    private final long bookGid;

    /**
     * Null when no book was opened.
     */
    private final BookAccessor bookContext;

    public SingleBookPhotoMapModel(@Nullable Uri uri, @NonNull TagCache cache) {
        super(uri, cache);
        // A book is opened only while the model still needs loading and a URI was given; otherwise
        // the model is marked invalid.
        if (Model.LoadState.NEED_LOAD == getStatus() && uri != null) {
            long bookId = TypedItem.DEFAULT_ID;
            try {
                // A missing or non-numeric parameter makes parseLong throw, and the id keeps its
                // default. For example "book=42" yields 42, while a URI with no book parameter
                // ends up invalid.
                bookId = Long.parseLong(uri.getQueryParameter("book"));
            } catch (Exception e) {
                // ignore
            }
            if (TypedItem.DEFAULT_ID == bookId) {
                bookGid = TypedItem.DEFAULT_ID;
                bookContext = null;
                setStatus(Model.LoadState.INVALID);
                return;
            }
            bookGid = bookId;
            BookAccessor context = null;
            try {
                // A model that also implements Flagged opens the book for editing; other models
                // open it for reading.
                if (Flagged.class.isInstance(this)) {
                    context = (BookFactory.editBook(bookId));
                } else {
                    context = (BookFactory.openBookContext(bookId));
                }
            } catch (Exception e) {
                LogUtil.error("SingleBookPhotoMapModel", "model init failed, uri=" + uri, e);
                // A failed open records a local load failure with a message and icon. It keeps the
                // book id but leaves the context null, so getBook later throws.
                setState(Model.LoadState.LOAD_FAILED_LOCAL, Message2.ofResId(R.string.book_open_failed),
                        Message2.ofResId(R.string.book_object_verify_failed_message),
                        DrawableDescriptor.create(ThumbnailUtil.blockedAppIcon));
            }
            bookContext = context;
            // The status goes back to needing a load only when a context was obtained.
            if (context != null) {
                setStatus(Model.LoadState.NEED_LOAD);
            }
        } else {
            bookGid = TypedItem.DEFAULT_ID;
            bookContext = null;
            setStatus(Model.LoadState.INVALID);
        }
    }

    @Override
    public long getBookId() {
        return bookGid;
    }

    @NonNull
    @Override
    public final BookAccessor getBook() {
        // Callers on an invalid or failed model get a BookOpenException carrying the id, never
        // null.
        if (bookContext == null) {
            throw new BookOpenException(bookGid);
        }
        return bookContext;
    }

    @NonNull
    public final EncryptedBook getEncryptedBook() {
        return getBook().getBook();
    }

    @Override
    @NonNull
    protected MapPageOptions createLayerFilter() {
        return buildMapConfig();
    }

    /**
     * getEncryptedBook throws when no book is open, so these options can only be built for an opened book.
     */
    @NonNull
    protected MapPageOptions buildMapConfig() {
        // editable only for book format version 4 and later
        return new MapPageOptions.MapPageOptionsBuilder()
                .setLocatable(false)
                .setEditable(getEncryptedBook().getFormatVersion() >= 4)
                .setRoutable(true)
                .build();
    }
}
