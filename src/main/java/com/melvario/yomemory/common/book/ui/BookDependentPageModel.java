/*
 * Page model bound to one book, holding the book id and an accessor opened for it. The id and
 * accessor are fixed at construction: from a book query parameter in the Uri, from an id or an
 * EncryptedBook, from a ready accessor, or copied from another model. Flagged models get an
 * editable accessor from BookFactory.editBook; others get BookFactory.openBookContext. When
 * loadBookContext fails, it records LOAD_FAILED_LOCAL and leaves the accessor null, so getBook and
 * getEncryptedBook then throw BookOpenException. resolveBookFromUri records the same state but
 * rethrows.
 */
package com.melvario.yomemory.common.book.ui;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookFailureException;
import com.melvario.yomemory.common.book.exception.BookOpenException;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.MapEntry;
import org.melvario.model.Message2;
import org.melvario.model.TypedItem;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;
import org.melvario.util.LogUtil;

/**
 * 依赖book的模型,必须建立在Book有效的情况下.
 */
public class BookDependentPageModel extends PageBase implements BookOwner {
    private final long bookGid;
    private final BookAccessor bookContext;


    public BookDependentPageModel(@Nullable Uri custom) {
        super(custom);
        // A null result means no usable book id, which leaves DEFAULT_ID and a null accessor; a
        // failure to open the book propagates out of this constructor.
        final MapEntry<Long, BookAccessor> resolved = resolveBookFromUri(this, custom);
        if (null == resolved) {
            this.bookGid = EncryptedBook.DEFAULT_ID;
            this.bookContext = null;
        } else {
            this.bookGid = resolved.getKey();
            this.bookContext = resolved.getValue();
        }
    }

    /**
     * 复制构造函数
     * @param copy 被复制对象
     */
    protected BookDependentPageModel(@NonNull BookDependentPageModel copy) {
        super(copy);
        this.bookGid = copy.bookGid;
        // The accessor reference is shared with the copied model rather than opened again.
        this.bookContext = copy.bookContext;
    }

    public BookDependentPageModel(boolean dependent, long bookId) {
        super(dependent);
        bookGid = bookId;
        // Failures here are absorbed: the state is set to failed and the accessor stays null.
        bookContext = loadBookContext(this, bookGid);
    }

    public BookDependentPageModel(boolean dependent, @NonNull EncryptedBook book) {
        super(dependent);
        bookGid = book.getSequence();
        bookContext = loadBookContext(this, bookGid);
    }

    public BookDependentPageModel(boolean dependent, @NonNull BookAccessor bookContext) {
        super(dependent);
        // The id is taken from the accessor's own book, so it always matches the accessor; no open
        // is attempted.
        this.bookGid = bookContext.getBook().getSequence();
        this.bookContext = bookContext;
    }

    /**
     * load book from param
     * @param custom  传递参数
     * @param book    被设置状态的模型
     * @param <M>     model必须为{@linkplain PageBase}
     * @return book id 及 book context, {@code null} 表示无有效book id
     */
    @Nullable
    public static <M extends PageBase & BookOwner> MapEntry<Long, BookAccessor> resolveBookFromUri(
            @NonNull M book,
            @Nullable Uri custom) {
        if (null == custom) {
            return null;
        }
        // A missing or non-numeric book parameter makes parseLong throw. That exception is
        // ignored, so the id stays DEFAULT_ID and null is returned below.
        long bookId = TypedItem.DEFAULT_ID;
        try {
            bookId = Long.parseLong(custom.getQueryParameter("book"));
        } catch (Exception ignore) {
        }

        if (TypedItem.DEFAULT_ID.equals(bookId)) {
            // invalid book id
            return null;
        }

        final BookAccessor bookContext;
        try {
            // Flagged models get an editable accessor; all others get a plain opened one.
            if (Flagged.class.isInstance(book)) {
                bookContext = BookFactory.editBook(bookId);
            } else {
                bookContext = BookFactory.openBookContext(bookId);
            }
            // On success the model is marked NEED_LOAD before the id and accessor are returned.
            book.setStatus(Model.LoadState.NEED_LOAD);
            return MapEntry.of(bookId, bookContext);
        } catch (BookFailureException e) {
            book.setState(Model.LoadState.LOAD_FAILED_LOCAL, Message2.ofResId(R.string.book_open_failed),
                    Message2.ofResId(R.string.book_edit_not_granted_msg),
                    DrawableDescriptor.fromResource(ThumbnailUtil.blockedAppIcon));
            throw e;
        } catch (Exception e) {
            LogUtil.error("BookDependentPageModel", "model init failed, uri=" + custom, e);
            book.setState(Model.LoadState.LOAD_FAILED_LOCAL, Message2.ofResId(R.string.book_open_failed),
                    Message2.ofResId(R.string.book_object_verify_failed_message),
                    DrawableDescriptor.fromResource(ThumbnailUtil.blockedAppIcon));
            throw e;
        }

    }

    /**
     * Same opening as resolveBookFromUri but never throws. DEFAULT_ID returns null without
     * touching the state, and any open failure is logged, marks the model LOAD_FAILED_LOCAL and
     * returns null. It does not set NEED_LOAD on success.
     */
    @Nullable
    public static <M extends PageBase & BookOwner> BookAccessor loadBookContext(
            @NonNull M book,
            long bookId) {
        if (TypedItem.DEFAULT_ID.equals(bookId)) {
            // invalid book id
            return null;
        }

        final BookAccessor bookContext;
        try {
            if (Flagged.class.isInstance(book)) {
                bookContext = BookFactory.editBook(bookId);
            } else {
                bookContext = BookFactory.openBookContext(bookId);
            }
            return bookContext;
        } catch (Exception e) {
            LogUtil.error("BookDependentPageModel", "model init failed, book=" + bookId, e);
            book.setState(Model.LoadState.LOAD_FAILED_LOCAL, Message2.ofResId(R.string.book_open_failed),
                    Message2.ofResId(R.string.book_object_verify_failed_message),
                    DrawableDescriptor.fromResource(ThumbnailUtil.blockedAppIcon));
            return null;
        }
    }

    @Override
    public long getBookId() {
        return bookGid;
    }

    @Override
    public final BookAccessor getBook() {
        // A null accessor means the book could not be resolved or opened, so access fails with the
        // stored id.
        if (null == bookContext) {
            throw new BookOpenException(bookGid);
        }
        return bookContext;
    }

    @NonNull
    public final EncryptedBook getEncryptedBook() {
        if (null == bookContext) {
            throw new BookOpenException(bookGid);
        }
        return bookContext.getBook();
    }

    @Override
    public String getPageTitle() {
        return "book=" + getBookId();
    }
}
