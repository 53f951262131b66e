/*
 * Turns a URI into a result whose subclass tells the caller what to open: a file, a redirect, an
 * app page, a book by id, a book item, or an error. resolve dispatches on the scheme and, for the
 * app scheme, on the host: "ui" URIs are matched against a book type's PageRegistry, while
 * "object" URIs are parsed as book item descriptors and matched against installed books. The
 * optional src supplies the current book when the URI carries no book id above 1, and must then be
 * a BookHolder. Failures come back as ErrorUrl with a formatted message rather than as exceptions.
 */
package com.melvario.yomemory.common.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookHolder;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.common.book.ui.book.BookStatusType;

import org.melvario.model.DrawableFactory;
import org.melvario.model.Entity;
import org.melvario.model.Message2;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

/**
 * The constructor is private, so only the nested classes can extend it; every result keeps the
 * original uri and the edit flag it was resolved with.
 */
public class ResolvedUrl {
    @NonNull
    public final Uri uri;

    /**
     * When set, page resolution swaps a viewer page for its registered editor.
     */
    public final boolean editMode;

    private ResolvedUrl(@NonNull Uri uri, boolean editMode) {
        this.uri = uri;
        this.editMode = editMode;
    }

    @NonNull
    public static ResolvedUrl resolve(@Nullable Object src, @NonNull Uri uri, boolean editMode) {
        //{scheme}://{host}/{path}?{k-v}&{k-v}
        final String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            return new FileUrl(uri, editMode);
        } else if ("http".equals(scheme)) {
            // Wraps the web address in the registry's "html" page, asking for a toolbar and no
            // navbar.
            Uri target = new UrlBuilder("yomemory", "ui")
                    .setPath("html")
                    .addParam("url", uri.toString())
                    .addParam("toolbar", 1)
                    .addParam("navbar", 0).toUri();
            return new RedirectUrl(uri, editMode, target);
        } else if ("yomemory".equals(scheme)) {
            final String host = uri.getHost();
            if ("ui".equals(host)) {
                return resolvePageUrl(src, uri, editMode);
            } else if ("object".equals(host)) {
                return resolveBookUrl(src, uri, editMode);
            }
        }
        // Reached by every scheme or host not handled above.
        return new ErrorUrl(uri, editMode, Message2.ofResIdWithArgs(R.string
                .common_error_url_format_error, uri.toString()));
    }

    /**
     * Picks the registry from the book id range, looks up the page code from the path, swaps in
     * the editor in edit mode, and copies the query into the page arguments.
     */
    @NonNull
    private static ResolvedUrl resolvePageUrl(@Nullable Object src, @NonNull Uri uri, boolean editMode) {
        long bookId = getBookGid(uri);
        final String path = uri.getPath();
        if (ObjectUtils.isEmpty(path))
            return new ErrorUrl(uri, editMode, Message2.ofResIdWithArgs(R.string
                    .common_error_url_format_error, uri.toString()));
        // Drops the leading slash: a path of "/photo_edit" gives the code "photo_edit".
        String pageName = path.substring(1);

        PageRegistry registry;
        ModuleEntry action;
        // Three ranges: ids up to DEFAULT_ID use the default factory, ids above it up to 1 use the
        // book held by src, and larger ids pick their own book type.
        if (bookId <= EncryptedBook.DEFAULT_ID) {
            registry = BookFactory.getDefaultFactory().getLayout();
            action = registry.findAction(pageName);
        } else if (bookId <= 1L) {
            if (src == null || !BookHolder.class.isInstance(src))
                return new ErrorUrl(uri, editMode, Message2.ofResIdWithArgs(
                        R.string.common_error_url_must_in_book_env, uri.toString()));
            BookAccessor bookAccessor = ((BookHolder) src).getBook();
            bookId = bookAccessor.getBook()
                    .getSequence();
            registry = bookAccessor.getStore()
                    .getOwner()
                    .getLayout();
            action = registry.findAction(pageName);
        } else {
            // An unknown id gives a null type, so action stays null and becomes an ErrorUrl below.
            BookType type = BookFactory.getBookFactory(bookId);
            registry = type == null ? null : type.getLayout();
            action = registry == null ? null : registry.findAction(pageName);
        }
        // Covers an unknown page code as well as an unknown book type.
        if (action == null)

            return new ErrorUrl(uri, editMode, Message2.ofResIdWithArgs(R.string
                    .common_error_url_format_error, uri.toString()));
        // Without a registered editor the viewer is still opened after the toast; the edit flag
        // stays set on the result.
        if (editMode) {
            ModuleEntry entry = registry.findEditorAction(action);
            if (entry == null) {
                UiUtil.showToast(R.string.common_error_url_no_editor, DrawableFactory.resolve(action.getNameDesc()));
            } else {
                action = entry;
            }
        }
        // Book pages need a real book: this rejects ids up to DEFAULT_ID, while the current-book
        // branch has already swapped in an actual sequence.
        if (action.isBookFragment()) {
            if (EncryptedBook.DEFAULT_ID >= bookId)
                return new ErrorUrl(uri, editMode, Message2.ofResIdWithArgs(
                        R.string.common_error_url_must_in_book_env, uri.toString()));
        }
        Bundle args = new Bundle();
        // Every query value is copied as a string, including any raw "book" value.
        for (String key : uri.getQueryParameterNames())
            args.putString(key, uri.getQueryParameter(key));
        // putLong on the same key replaces the string copied above, so pages read "book" as a
        // long.
        if (bookId > EncryptedBook.DEFAULT_ID)
            args.putLong("book", bookId);
        // Carries the code of the final action, which is the editor's code when edit mode swapped
        // it.
        return new PageUrl(uri, editMode, action.getCode(), args);
    }

    /**
     * Book items other than the book itself are resolved against the current or an installed book;
     * a descriptor of book type yields a BookIdUrl.
     */
    @NonNull
    private static ResolvedUrl resolveBookUrl(@Nullable Object src, @NonNull Uri uri, boolean editMode) {
        BookItemDescriptor d = BookItemDescriptor.BookItemDescriptorFactory.parseDescriptorUrl(uri.toString());
        if (d == null)
            return new ErrorUrl(uri, true, Message2.ofResIdWithArgs(R.string
                    .common_error_url_format_error, uri.toString()));
        if (!ObjectUtils.equalsLoosely(ObjectType.BOOK.getCode(), d.getType())) {
            long bookId = getBookGid(uri);
            // Ids up to 1 mean the book held by src.
            if (bookId <= 1L) {
                if (src == null || !BookHolder.class.isInstance(src))
                    return new ErrorUrl(uri, editMode, Message2.ofResIdWithArgs(R.string
                            .common_error_url_must_in_book_env, uri.toString()));
                BookAccessor bookAccessor = ((BookHolder) src).getBook();
                return resolveForBook(bookAccessor, uri, editMode);
            } else {
                // NORMAL books match on their current sequence or on a past id in their history,
                // and are then opened by their current sequence; the first match returns.
                for (Book b : BookInstallManager.getInstance().getBooksByType(BookStatusType.NORMAL)) {
                    BookAccessor bookAccessor = null;
                    try {
                        if (b.getSequence() == bookId) {
                            bookAccessor = BookFactory.openBookContext(bookId);
                            // open by id
                        } else if (CollectionUtils.contains(b.getBookHistory(), bookId)) {
                            bookAccessor = BookFactory.openBookContext(b.getSequence());
                        }
                        if (bookAccessor != null) {
                            return resolveForBook(bookAccessor, uri, editMode);
                        }
                    } catch (Exception e) {
                        // Any failure while opening ends the search with an ErrorUrl instead of
                        // trying the remaining books.
                        LogUtil.error("YomUrl", "Unknown uri: " + uri, e);
                        return new ErrorUrl(uri, editMode, Message2.ofResIdWithArgs(R.string
                                .common_error_url_format_error, uri.toString()));
                    }
                }
                // Books still installing or downloading are only reported with their state, since
                // they are not opened.
                for (Book b : BookInstallManager.getInstance().getBooksByType(BookStatusType.INSTALL)) {
                    if (b.getSequence() == bookId || CollectionUtils.contains(b.getBookHistory(), bookId)) {
                        return new BookResolvedUrl.BookUrlWithState(uri, editMode, BookStatusType.INSTALL, d);
                    }
                }
                for (Book b : BookInstallManager.getInstance().getBooksByType(BookStatusType.DOWNLOAD)) {
                    if (b.getSequence() == bookId || CollectionUtils.contains(b.getBookHistory(), bookId)) {
                        return new BookResolvedUrl.BookUrlWithState(uri, editMode, BookStatusType.DOWNLOAD, d);
                    }
                }
                // No installed book matched, so the caller gets the descriptor alone.
                return new BookResolvedUrl.BookUrlDefault(uri, editMode, d);
            }

        }
        // The book itself: its sequence must differ from Entity.DEFAULT_ID to be usable.
        long sequence = d.getSequence();
        if (Entity.DEFAULT_ID == sequence) {
            return new ErrorUrl(uri, true, Message2.ofResIdWithArgs(R.string
                    .common_error_url_format_error, uri.toString()));
        }
        return new BookIdUrl(uri, editMode, sequence);
    }

    /**
     * Parses the descriptor again from the uri and pairs it with the opened book.
     */
    @NonNull
    private static ResolvedUrl resolveForBook(@NonNull BookAccessor bookAccessor, @NonNull Uri uri, boolean editMode) {
        BookItemDescriptor d = BookItemDescriptor.BookItemDescriptorFactory.parseDescriptorUrl(uri.toString());
        if (d == null)
            return new ErrorUrl(uri, true, Message2.ofResIdWithArgs(R.string
                    .common_error_url_format_error, uri.toString()));
        return new BookResolvedUrl.BookUrlOpened(uri, editMode, bookAccessor, d);
    }

    /**
     * Returns DEFAULT_ID when "book" is missing or empty, and -1 when it is not a valid long.
     */
    public static long getBookGid(@NonNull Uri uri) {
        // A missing "book" parameter gives DEFAULT_ID, so callers treat it as "no book".
        final String sBookId = uri.getQueryParameter("book");
        if (ObjectUtils.isEmpty(sBookId))
            return EncryptedBook.DEFAULT_ID;
        try {
            return Long.parseLong(sBookId);
        } catch (NumberFormatException e) {
            LogUtil.error("YomUrl", "Unknown book gid: " + uri, e);
            return -1L;
        }
    }

    /**
     * Carries nothing beyond the uri; returned for every "file" scheme.
     */
    public static class FileUrl extends ResolvedUrl {
        public FileUrl(@NonNull Uri uri, boolean editMode) {
            super(uri, editMode);
        }
    }

    /**
     * errorMessage is a formatted resource message that includes the full uri.
     */
    public static class ErrorUrl extends ResolvedUrl {
        @NonNull
        public final Message2 errorMessage;

        public ErrorUrl(@NonNull Uri uri, boolean editMode, @NonNull Message2 errorMessage) {
            super(uri, editMode);
            this.errorMessage = errorMessage;
        }
    }

    /**
     * targetUri is the app URI to open in place of the original.
     */
    public static class RedirectUrl extends ResolvedUrl {
        @NonNull
        public final Uri targetUri;

        public RedirectUrl(@NonNull Uri uri, boolean editMode, @NonNull Uri targetUri) {
            super(uri, editMode);
            this.targetUri = targetUri;
        }
    }

    /**
     * pageAction is a registry code and params are the page arguments, with "book" stored as a
     * long when a book applies.
     */
    public static class PageUrl extends ResolvedUrl {

        public final String pageAction;

        public final Bundle params;

        public PageUrl(@NonNull Uri uri, boolean editMode, String pageAction, Bundle params) {
            super(uri, editMode);
            this.pageAction = pageAction;
            this.params = params;
        }
    }

    /**
     * bookId is the descriptor's sequence, never Entity.DEFAULT_ID.
     */
    public static class BookIdUrl extends ResolvedUrl {
        public final long bookId;

        public BookIdUrl(@NonNull Uri uri, boolean editMode, long bookId) {
            super(uri, editMode);
            this.bookId = bookId;
        }
    }

    /**
     * Holds the parsed descriptor; the three nested variants tell whether the book was opened, is
     * in an install state, or was not found.
     */
    public static class BookResolvedUrl extends ResolvedUrl {
        @NonNull
        public final BookItemDescriptor book;

        private BookResolvedUrl(@NonNull Uri uri, boolean editMode, @NonNull BookItemDescriptor book) {
            super(uri, editMode);
            this.book = book;
        }

        /**
         * book2 is the opened accessor for the current or a NORMAL book.
         */
        public static class BookUrlOpened extends BookResolvedUrl {
            @NonNull
            public final BookAccessor book2;

            public BookUrlOpened(@NonNull Uri uri, boolean editMode, @NonNull BookAccessor book2, @NonNull BookItemDescriptor book) {
                super(uri, editMode, book);
                this.book2 = book2;
            }
        }

        /**
         * bookState is INSTALL or DOWNLOAD, whichever list matched first.
         */
        public static class BookUrlWithState extends BookResolvedUrl {
            @NonNull
            public final BookStatusType bookState;

            public BookUrlWithState(@NonNull Uri uri, boolean editMode, @NonNull BookStatusType bookState, @NonNull BookItemDescriptor book) {
                super(uri, editMode, book);
                this.bookState = bookState;
            }
        }

        /**
         * Returned when no NORMAL, INSTALL or DOWNLOAD book matched the id or its history.
         */
        public static class BookUrlDefault extends BookResolvedUrl {

            public BookUrlDefault(@NonNull Uri uri, boolean editMode, @NonNull BookItemDescriptor book) {
                super(uri, editMode, book);
            }
        }
    }
}
