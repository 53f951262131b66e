/*
 * Defines a fixed set of file types, each pairing a MIME type (a top media type plus a subtype)
 * with a preferred suffix and the full set of accepted suffixes. The private constructor splits a
 * comma-separated suffix list, keeps its first entry as the preferred suffix, and maps "*" to a
 * universal suffix. The static lookups walk the instances returned by listByClass(TYPE_NAME).
 * findByMimeType falls back to ALL when nothing matches, while findBySuffix returns null.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;

import java.util.List;

import org.melvario.model.ObjectType;
import org.melvario.model.Synonyms;
import org.melvario.util.MediaType;
import org.melvario.util.ObjectUtils;

public class BookFileType extends ObjectType {

    public static final String TYPE_NAME = "BookFileType";

    /**
     * A subtype or suffix of "*" marks the catch-all type; the constructor replaces this suffix
     * with UNIVERSAL_FILE_SUFFIX.
     */
    public static final String UNCERTAIN_FILE = "*";

    public static final String UNIVERSAL_FILE_SUFFIX = "dat";

    public static final BookFileType HTML = new BookFileType(
            R.string.BookFileType_html,
            MediaType.TEXT, "html", "htm,html"
    );

    public static final BookFileType CSS = new BookFileType(
            R.string.BookFileType_css,
            MediaType.TEXT, "css", "css"
    );

    public static final BookFileType MARKDOWN = new BookFileType(
            R.string.BookFileType_markdown,
            MediaType.TEXT, "markdown", "md,markdown"
    );

    public static final BookFileType JPEG = new BookFileType(
            R.string.BookFileType_jpg,
            MediaType.IMAGE, "jpeg", "jpg,jpeg,jpe"
    );

    public static final BookFileType PNG = new BookFileType(
            R.string.BookFileType_png,
            MediaType.IMAGE, "png", "png"
    );

    public static final BookFileType GIF = new BookFileType(
            R.string.BookFileType_gif,
            MediaType.IMAGE, "gif", "gif"
    );

    public static final BookFileType JSON = new BookFileType(
            R.string.BookFileType_json,
            MediaType.APPLICATION, "json", "json,js,javascript"
    );

    public static final BookFileType DB = new BookFileType(
            R.string.BookFileType_db,
            MediaType.APPLICATION, "x-sqlite3", "db"
    );

    public static final BookFileType BOOK = new BookFileType(
            R.string.BookFileType_book,
            MediaType.APPLICATION, "ym-book", "ymb"
    );

    public static final BookFileType BOOK_TEMPLATE = new BookFileType(
            R.string.BookFileType_book_template,
            MediaType.APPLICATION, "ym-book-template", "ymt"
    );

    public static final BookFileType BOOK_UPDATE = new BookFileType(
            R.string.BookFileType_book_update,
            MediaType.APPLICATION, "ym-book-update", "ymu"
    );

    public static final BookFileType PAGE = new BookFileType(
            R.string.BookFileType_page,
            MediaType.APPLICATION, "ym-page", "ymp"
    );

    public static final BookFileType DOC = new BookFileType(
            R.string.BookFileType_Ymd,
            MediaType.APPLICATION, "ym-doc", "ymd"
    );

    public static final BookFileType ALL = new BookFileType(
            R.string.BookFileType_all,
            MediaType.UNCERTERN, BookFileType.UNCERTAIN_FILE, BookFileType.UNCERTAIN_FILE
    );

    @NonNull
    private final MediaType topType;

    @NonNull
    private String subType;

    @NonNull
    private final String mimeType;

    @NonNull
    private final String suffix;

    /**
     * Holds every accepted suffix in lowercase, for example jpg, jpeg and jpe for JPEG.
     */
    @NonNull
    private final Synonyms allSuffix;

    private BookFileType(
            int labelRes, @NonNull MediaType topType,
            @NonNull String subType, @NonNull String suffix) {
        // The MIME string is built inline here because the super call must come before any field
        // is assigned.
        super(BookFileType.TYPE_NAME, topType.getTypeName() + "/" + subType, labelRes);
        this.topType = topType;
        this.subType = subType;
        this.mimeType = topType.getTypeName() + "/" + subType;
        // An empty suffix is rejected before the split, so the preferred-suffix logic below always
        // has text to work on.
        if (ObjectUtils.isEmpty(suffix))
            throw new IllegalArgumentException("file suffix not allow empty");
        // Suffixes are stored in lowercase, so "JPG,Jpeg" is kept as "jpg" and "jpeg".
        suffix = suffix.toLowerCase();
        if (BookFileType.UNCERTAIN_FILE.equals(suffix)) {
            this.suffix = BookFileType.UNIVERSAL_FILE_SUFFIX;
            this.allSuffix = new Synonyms(BookFileType.UNIVERSAL_FILE_SUFFIX);
        } else {
            // Example: "jpg,jpeg,jpe" gives the preferred suffix "jpg", and all three values go
            // into allSuffix.
            String[] suffixes = suffix.split(",");
            this.allSuffix = 1 == suffixes.length ? new Synonyms(suffixes[0]) :
                    new Synonyms(suffixes);
            this.suffix = suffixes[0];
        }
    }

    @NonNull
    public static BookFileType findByMimeType(String mimeType) {
        // The first pass compares the whole MIME string of each registered type with the argument.
        List<BookFileType> list = listByClass(TYPE_NAME);
        for (BookFileType bookFileType : list) {
            if (ObjectUtils.equalsLoosely(bookFileType.mimeType, mimeType))
                return bookFileType;
        }
        // The second pass splits the lowercased input on "/"; input without exactly one slash,
        // such as "text", returns ALL.
        String[] arr = mimeType.toLowerCase().split("/");
        if (2 != arr.length) return ALL;
        for (BookFileType bookFileType : list) {
            String type = bookFileType.getTopType().getTypeName();
            if (!ObjectUtils.equalsLoosely(type, arr[0])) continue;
            type = arr[1];
            // The subtype is checked against the suffix set, not the subType field. For example,
            // "image/jpg" misses JPEG's "image/jpeg" in the first pass, but here it matches top
            // type "image" and suffix "jpg", so it returns JPEG.
            if (bookFileType.getAllSuffix().contains(type)) return bookFileType;
        }
        // The method falls back to ALL and so never returns null.
        return ALL;
    }

    @Nullable
    public static BookFileType findBySuffix(@NonNull String filename) {
        // A name with no dot has no suffix to look up.
        if (filename.indexOf('.') < 0) return null;
        // Only the text after the last dot is used, so "notes.v2.md" yields "md" and resolves to
        // MARKDOWN.
        String suffix = filename.substring(filename.lastIndexOf('.') + 1);
        // A name that ends in a dot, such as "file.", yields an empty suffix and returns null.
        if (ObjectUtils.isEmpty(suffix)) return null;
        List<BookFileType> list = listByClass(TYPE_NAME);
        for (BookFileType bookFileType : list) {
            // The first type in list order whose suffix set contains the suffix wins; "x.dat"
            // matches ALL through its "dat" suffix.
            if (bookFileType.allSuffix.contains(suffix)) {
                return bookFileType;
            }
        }
        return null;
    }

    @NonNull
    public MediaType getTopType() {
        return topType;
    }

    @NonNull
    public String getMimeType() {
        return mimeType;
    }

    @NonNull
    public Synonyms getAllSuffix() {
        return allSuffix;
    }

    @NonNull
    public String getSuffix() {
        return suffix;
    }
}
