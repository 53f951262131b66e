/*
 * Tag map model bound to one book, identified by a numeric id and held open through a
 * BookAccessor. One constructor reads the id from the uri's "book" query parameter and opens the
 * book. The other takes an EncryptedBook plus optional preloaded photos, routes, tracks and tag
 * items, and wraps each in a single-entry map keyed by that book. On a failed open the accessor
 * stays null, the load state is set to LOAD_FAILED_LOCAL, and getBook and getEncryptedBook then
 * throw BookOpenException. Subclasses that are Flagged get an editable book rather than the plain
 * book context.
 */
package com.melvario.yomemory.common.book.ui.map.tag;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookOpenException;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.map.PhotoLayerFilter;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model.LoadState;
import org.melvario.model.DoubleKeyMap;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.model.TypedItem;
import org.melvario.model.YoClass;
import org.melvario.util.LogUtil;

public abstract class SingleBookTagMapModel extends TagMapModel implements BookOwner {

    /**
     * Book id; TypedItem.DEFAULT_ID when the uri gave no usable id.
     */
    private final long bookGid;

    /**
     * Null when no book id was given or opening the book failed; the getters below turn null into
     * BookOpenException.
     */
    private final BookAccessor bookContext;

    @NonNull
    @Override
    protected PhotoLayerFilter createLayerFilter() {
        return createMapOptions();
    }

    public SingleBookTagMapModel(@Nullable Uri uri, @NonNull TagCache dataCache) {
        super(uri, dataCache);

        // Held in a local so the final field is assigned exactly once on each path below.
        BookAccessor bookContext = null;

        if (uri != null) {
            long bookGid = TypedItem.DEFAULT_ID;
            try {
                // Throws for a missing parameter (parseLong(null)) or for non-numeric text; both
                // are caught and leave DEFAULT_ID.
                bookGid = Long.parseLong(uri.getQueryParameter("book"));
            } catch (Exception e) {
                // a missing or malformed id keeps the invalid id
            }
            // Only an id that differs from DEFAULT_ID leads to opening; a parsed value equal to
            // DEFAULT_ID is handled like a missing one.
            if (TypedItem.DEFAULT_ID.longValue() != bookGid) {
                this.bookGid = bookGid;

                try {
                    // Flagged subclasses open the book for editing; all others get the book
                    // context.
                    bookContext = Flagged.class.isInstance(SingleBookTagMapModel.this) ?
                            BookFactory.editBook(bookGid) : //
                            BookFactory.openBookContext(bookGid);

                    // Reached only when the open succeeded; otherwise the catch sets
                    // LOAD_FAILED_LOCAL with the open-failed message and the blocked icon.
                    setStatus(LoadState.NEED_LOAD);
                } catch (Exception e) {
                    LogUtil.error("BookDependentPageModel",
                            "model init failed, uri=" + uri, e);
                    setState(LoadState.LOAD_FAILED_LOCAL
                            , Message2.ofResId(R.string.book_open_failed)
                            , Message2.ofResId(R.string.book_object_verify_failed_message)
                            , DrawableDescriptor.fromResource(ThumbnailUtil.blockedAppIcon));
                }

                // Null after a failed open; the early return skips the INVALID fallback below.
                this.bookContext = bookContext;
                return;
            }
        }

        // Reached for a null uri or an unusable id, so the model ends up INVALID with no book.
        this.bookGid = TypedItem.DEFAULT_ID;
        this.bookContext = null;

        setStatus(LoadState.INVALID);
    }

    public SingleBookTagMapModel(
            boolean forceRefresh
            , @NonNull EncryptedBook book
            , @NonNull TagCache dataCache
            , @Nullable List<PhotoBookItem> photoItems //
            , @Nullable Map<YoClass, List<DynamicObject>> tagItems //
            , @Nullable List<TrackData> routes //
            , @Nullable List<TrackData> tracks) {
        // Each non-null preloaded list is wrapped as a single-entry map from this book; a null
        // list is passed through unchanged.
        super(forceRefresh //
                , dataCache
                , null //
                , photoItems == null ? null : Collections.singletonMap(book, photoItems) //
                , routes == null ? null : Collections.singletonMap(book, routes) //
                , tracks == null ? null : Collections.singletonMap(book, tracks));

        BookAccessor bookContext = null;

        // Taken from the book's sequence before the open attempt, so the error log below can
        // include it.
        this.bookGid = book.getSequence();

        try {
            // Same Flagged choice as the uri constructor, but opened from an existing
            // EncryptedBook.
            bookContext = Flagged.class.isInstance(SingleBookTagMapModel.this) ?
                    BookFactory.getEditableBook(book) : //
                    BookFactory.getBookContext(book);
        } catch (Exception e) {
            LogUtil.error("SingleBookTagMapModel"
                    , "model init failed, book=" + bookGid //
                    , e);
            setState(LoadState.LOAD_FAILED_LOCAL
                    , Message2.ofResId(R.string.book_open_failed)
                    , Message2.ofResId(R.string.book_object_verify_failed_message)
                    , DrawableDescriptor.fromResource(ThumbnailUtil.blockedAppIcon));
        }

        this.bookContext = bookContext;

        // Preloaded tag items are stored with this book as the first key and then persisted; this
        // also runs when the open failed, since it needs only the book object.
        if (tagItems != null) {
            DoubleKeyMap<EncryptedBook, YoClass, List<DynamicObject>> data = new DoubleKeyMap<>();
            data.replaceByFirst(book, tagItems);

            super.setAllData(data);
            super.persist();
        }
    }

    @Override
    public long getBookId() {
        return bookGid;
    }

    @NonNull
    @Override
    public final BookAccessor getBook() {
        if (bookContext == null) {
            // A missing or failed open surfaces here as an exception carrying the book id.
            throw new BookOpenException(bookGid);
        }

        return bookContext;
    }

    @NonNull
    public final EncryptedBook getEncryptedBook() {

        if (bookContext == null) {
            throw new BookOpenException(bookGid);
        }

        return bookContext.getBook();
    }

    /**
     * This needs an opened book, because getEncryptedBook throws otherwise.
     */
    @NonNull
    protected PhotoLayerFilter createMapOptions() {
        // routes are only offered from book format version 4 on
        boolean enableRoute = getEncryptedBook().getFormatVersion() >= 4;

        // Every flag except the second is fixed true; for example a book of format version 3 gets
        // a filter with routes off, and version 4 gets routes on.
        return new PhotoLayerFilter(true, enableRoute, true, true);
    }

}
