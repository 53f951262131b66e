/*
 * Builds filesystem paths for a book's folder and the files inside it, and copies or reads files
 * out of a source folder or zip archive. Folder paths come from getBookPath, which reads the
 * external-storage setting, picks a root through getBookRootDir and hands root plus book id to
 * FileUtils.makeDirectories; the fixed-name getters append a file name to that result. Page file
 * paths add a type-code folder and an id-based name whose separator depends on the format version.
 * Resource lookups find items through a BookContext and then route to these builders. Format
 * versions above 4 are rejected with UnsupportedBookFormatException.
 */
package com.melvario.yomemory.common.book.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.DirType;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileItem;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.exception.BookNotFoundException;
import com.melvario.yomemory.common.book.exception.BookStateException;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.config.ConfigKeys;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.util.SettingsStore;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import org.melvario.cache.FileUtils;
import org.melvario.cache.ZipUtils;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectKey;
import org.melvario.model.TimedKey;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.TypedItem;
import org.melvario.util.ObjectUtils;
import org.melvario.g.signature.SignatureType;

public class BookFileUtil {

    /**
     * File names are built from the BookFileType suffixes, so they follow whatever suffix DB and
     * JSON report.
     */
    public static final String BOOK_DB_FILE_NAME = "book." + BookFileType.DB.getSuffix();
    public static final String BOOK_JSON_FILE_NAME = "book." + BookFileType.JSON.getSuffix();
    public static final SignatureType SIGN_ALGORITHM = SignatureType.RSA;

    /**
     * Any BookException while opening the context is replaced by BookNotFoundException for the
     * same id; the original exception is dropped.
     */
    public static
    @NonNull
    EncryptedBook getBookFromLink(@NonNull final BookItemDescriptor link) {
        final BookAccessor accessor;
        try {
            accessor = BookFactory.openBookContext(link.getBookId());
        } catch (BookException ignore) {
            throw new BookNotFoundException(link.getBookId());
        }
        return accessor.getBook();
    }

    //////////////////////////////////////////////////////////////////////////
    // book folder
    //////////////////////////////////////////////////////////////////////////

    public static String getBookPath(final int formatVersion, final long bookId) {
        // The setting is read on every call, so each path getter below follows the current value
        // of bookInstallSdcard rather than a cached one.
        final boolean use_external_dir = (Boolean) SettingsStore.getAppSettings()
            .get(ConfigKeys.bookInstallSdcard);
        return resolveBookPath(formatVersion, bookId, use_external_dir);
    }

    /**
     * The version check runs before any root lookup or directory work; the root and the formatted
     * id go to FileUtils.makeDirectories, and its result is the book folder, e.g. id 42 under root
     * R gives the folder named 42 inside R.
     */
    public static String resolveBookPath(final int formatVersion, final long bookId,
        final boolean use_external_dir) {
        // Versions up to 4 pass; 5 or higher throws here.
        if (formatVersion > 4) {
            throw new UnsupportedBookFormatException(formatVersion, bookId);
        }

        final String book_root = getBookRootDir(use_external_dir);

        return FileUtils.makeDirectories(book_root, new Object[]{formatBookId(formatVersion, bookId)});
    }

    /**
     * formatVersion is ignored; the id is rendered in decimal, so 1024 becomes "1024" and a
     * negative id keeps its minus sign.
     */
    public static String formatBookId(final int formatVersion, final long bookId) {
        return String.valueOf(bookId);
    }

    public static String getBookRootDir(final boolean use_external_dir) {
        // The external root is used only when requested and AppPaths.resolvePath returns non-null;
        // otherwise the default BOOK path is used, so a missing external location falls back
        // without an error.
        if (use_external_dir) {
            final String root = AppPaths.resolvePath(DirType.BOOK);
            if (root != null) {
                return root;
            }
        }
        return AppPaths.getDefaultPath(DirType.BOOK);
    }

    /**
     * Each fixed-file getter rebuilds the book folder through getBookPath from the book's format
     * version and sequence, then appends a constant file name.
     */
    public static String getBookDbPath(@NonNull final EncryptedBook book) {
        return getBookPath(book.getFormatVersion(),
            book.getSequence()) + File.separator + BOOK_DB_FILE_NAME;
    }

    public static String getDigestPath(@NonNull final EncryptedBook book) {
        return getBookPath(book.getFormatVersion(),
            book.getSequence()) + File.separator + "book.digest";
    }

    public static String getSignPath(@NonNull final EncryptedBook book) {
        return getBookPath(book.getFormatVersion(),
            book.getSequence()) + File.separator + "book.sign";
    }

    /**
     * A directory source is read in place; any other source is treated as a zip and unpacked into
     * a TEMP/TEMPLATE subfolder named by the SHA-256 hex of the source path string, so two sources
     * get separate folders. The text of relative_path is then read from that folder.
     */
    public static String readExtractedText(@NonNull final String source_path,
        @NonNull final String relative_path) throws IOException {
        final File source_file = new File(source_path);
        final String extract_path;
        if (source_file.isDirectory()) {
            extract_path = source_path;
        } else {
            // extract files if source path is a file
            extract_path = AppPaths.getDefaultPath(DirType.TEMP,
                new String[]{DirType.TEMPLATE.getFilename(), FileUtils.sha256Hex(source_path)});

            // Clearing the folder before unzipping keeps files left from an earlier extraction of
            // the same path from being read.
            FileUtils.deleteRecursive(new File(extract_path));
            ZipUtils.unzip(source_file, extract_path, null);
        }

        return FileUtils.TextFile.readText(extract_path + File.separator + relative_path);
    }

    /**
     * Unlike readExtractedText, archives here unpack into one shared TEMP/TEMPLATE folder that
     * every call clears. The chosen file then overwrites target_relative_path in the book folder,
     * and that target path is returned.
     */
    @NonNull
    public static String copyBookFile(@NonNull final EncryptedBook book,
        @NonNull final String source_path, @NonNull final String relative_path,
        @NonNull final String target_relative_path) throws IOException {
        final File source_file = new File(source_path);
        final String extract_path;
        if (source_file.isDirectory()) {
            extract_path = source_path;
        } else {
            // extract files if source path is a file
            extract_path = AppPaths
                .getDefaultPath(DirType.TEMP, new String[]{DirType.TEMPLATE.getFilename()});

            FileUtils.deleteRecursive(new File(extract_path));
            ZipUtils.unzip(source_file, extract_path, null);
        }

        // The destination sits in the book folder; getBookPath here applies the same version check
        // and storage setting as every other getter.
        final String book_file = getBookPath(book.getFormatVersion(), book.getSequence())
            + File.separator + target_relative_path;
        final String extracted_file = extract_path + File.separator + relative_path;
        // A missing entry throws FileNotFoundException naming the extracted path before anything
        // is written to the book folder.
        if (!new File(extracted_file).exists()) {
            throw new FileNotFoundException(extracted_file);
        }

        //noinspection ConstantConditions
        FileUtils.StreamCopier.copyFile(extracted_file, book_file, FileUtils.WriteMode.OVERWRITE);
        // The destination path is returned, not the source entry.
        return book_file;
    }

    //////////////////////////////////////////////////////////////////////////
    // book files
    //////////////////////////////////////////////////////////////////////////

    public static String getTagPath(@NonNull final EncryptedBook book) {
        // tag.json, renderer.json and rating.json sit directly in the book folder next to the DB,
        // digest and sign files.
        return getBookPath(book.getFormatVersion(), book.getSequence()) + File.separator + "tag.json";
    }

    public static String getRendererPath(@NonNull final EncryptedBook book) {
        return getBookPath(book.getFormatVersion(),
            book.getSequence()) + File.separator + "renderer.json";
    }

    public static String getRatingPath(@NonNull final EncryptedBook book) {
        return getBookPath(book.getFormatVersion(),
            book.getSequence()) + File.separator + "rating.json";
    }

    //////////////////////////////////////////////////////////////////////////
    // book file entity
    //////////////////////////////////////////////////////////////////////////

    public static String buildPageFileName(@NonNull final Book book,
        @NonNull final TypeDescriptor objectType, final long objectId,
        @NonNull final BookFileType fileType) {
        // Versions above 4 and an object id equal to TimedKey.ZERO_ID are rejected before any
        // formatting.
        if (book.getFormatVersion() > 4) {
            throw new UnsupportedBookFormatException(book);
        }
        // Locale.US keeps the id in ASCII digits. With type code C, id 12 and suffix S, version 4
        // yields "C/12_S" while versions below 4 yield "C/12.S".
        if (TimedKey.ZERO_ID == objectId) {
            throw new BookStateException();
        }
        //noinspection ConstantConditions
        return (book.getFormatVersion() >= 4) ? String.format(Locale.US, "%1$s/%2$d_%3$s", objectType.getCode(),
            objectId,
            fileType.getSuffix()) : String.format(Locale.US, "%1$s/%2$d.%3$s", objectType.getCode(), objectId,
            fileType.getSuffix());
    }

    /**
     * The same checks are repeated here, so a bad version or ZERO_ID throws before getBookPath
     * reads settings or touches directories; the result is the book folder, a separator and the
     * page file name, e.g. "<folder>/C/12_S".
     */
    @NonNull
    public static String buildPageFilePath(@NonNull final Book book,
        @NonNull final TypeDescriptor objectType, final long objectId,
        @NonNull final BookFileType fileType) {
        if (book.getFormatVersion() > 4) {
            throw new UnsupportedBookFormatException(book);
        }
        if (TimedKey.ZERO_ID == objectId) {
            throw new BookStateException();
        }
        return getBookPath(book.getFormatVersion(), book.getSequence()) + File.separator
            + buildPageFileName(book, objectType, objectId, fileType);
    }

    /**
     * The entity type and id come from the item's object and the file kind from the item itself.
     */
    @NonNull
    public static String getPageFilePath(@NonNull final Book book,
        @NonNull final BookFileItem item) {
        return buildPageFilePath(book, item.getObject().getEntity(), item.getObject().getId(),
            item.getFileType());
    }

    public static String getResourcePath(@NonNull final BookContext bookConfig,
        @NonNull final BookItemDescriptor objectKey) {
        // The book's metadata supplies the format version and sequence used by the page path
        // builders.
        final EncryptedBook book = bookConfig.getMeta();

        // Document keys go straight to a DOC page path without any lookup in the context, so they
        // get a path even when no matching item is stored.
        if (ObjectType.BOOK_DOCUMENT.getCode().equals(objectKey.getType())) {
            return buildPageFilePath(book, ObjectType.BOOK_DOCUMENT, objectKey.getId(),
                BookFileType.DOC);
        }

        final String objectType = objectKey.getType();
        final MutableObject.MutableObjectHolder object = bookConfig.find(objectKey);
        // A key that the context cannot find gives null rather than an exception.
        if (object == null) {
            return null;
        }

        // Only BookFileItem objects have page files; any other found object is logged with its
        // type and gives null.
        if (!BookFileItem.class.isInstance(object)) {
            Log.e("BookFileUtil", "unsupported type: " + objectType);
            return null;
        }

        return getPageFilePath(book, (BookFileItem) object);
    }

    @Nullable
    public static String getResourcePathById(@NonNull final BookContext bookConfig,
        final long fileId) {
        // ZERO_ID is rejected with BookStateException before the file table is queried; an id that
        // isn't in the table gives null.
        if (TimedKey.ZERO_ID == fileId) {
            throw new BookStateException();
        }
        final FileBookItem file = bookConfig.getTable(FileTableManager.class).findById(fileId);
        return (file == null) ? null : getItemFilePath(bookConfig.getMeta(), file);
    }

    @NonNull
    public static String getItemFilePath(@NonNull final Book book,
        @NonNull final BookFileItem item) {
        // When the item's object sequence equals TypedItem.DEFAULT_ID, the item's own source file
        // path is returned unchanged; otherwise the path is built in the book folder.
        return (TypedItem.DEFAULT_ID == item.getObject().getSequence()) ? item.getSourceFile() : getPageFilePath(
            book, item);
    }

    ///////////////////////////////////////////////////////////////////////////
    // book css
    ///////////////////////////////////////////////////////////////////////////

    @NonNull
    public static String getBookCssPath(@NonNull final BookAccessor accessor) {
        // The book's css file id is looked up in the file table; if no row matches, a
        // BookException carrying the book sequence is thrown instead of returning null.
        final EncryptedBook book = accessor.getBook();
        final FileBookItem file = accessor.getBookConfig().getTable(FileTableManager.class)
            .findById(book.getCssFile());
        if (file == null) {
            throw new BookException(book.getSequence(), "book css file not found");
        }
        return getItemFilePath(book, file);
    }

    @Nullable
    public static File getCoverImageFile(@NonNull final Book book) {
        // The context is opened before the cover check, so a book without a cover still opens it
        // and any exception from opening propagates.
        final BookAccessor accessor = BookFactory.openBookContext(book.getSequence());
        final ObjectKey coverKey = book.getFrontCover();
        if (coverKey == null) {
            return null;
        }
        final File coverFile;
        // Photo covers map to the icon path at ThumbnailUtil.thumbnailSize; a cover id with no
        // photo row gives null.
        if (ObjectType.PHOTO.getCode().equals(coverKey.getType())) {
            final PhotoBookItem photo = accessor.getBookConfig().getTable(PhotoTableManager.class)
                .findById(coverKey.getId());
            coverFile = (photo != null) ? new File(
                ThumbnailPaths.getIconPath(book, photo,
                    ThumbnailUtil.thumbnailSize)) : null;
        } else if (ObjectType.FILE.getCode().equals(coverKey.getType())) {
            final FileBookItem file = accessor.getBookConfig().getTable(FileTableManager.class)
                .findById(coverKey.getId());

            // Only JPEG or PNG file covers are accepted; any other file type, or a cover of any
            // other object type, gives null.
            if (file != null && (BookFileType.JPEG == file.getFileType() || BookFileType.PNG
                == file.getFileType())) {
                // getResourcePathById throws BookStateException if the cover id equals ZERO_ID, so
                // such a file cover raises rather than returning null.
                final String path = BookFileUtil.getResourcePathById(accessor.getBookConfig(),
                    coverKey.getId());
                coverFile = !ObjectUtils.isEmpty(path) ? new File(path) : null;
            } else {
                coverFile = null;
            }
        } else {
            coverFile = null;
        }

        // A path is returned as a File only when it exists on disk, so a stale cover reference
        // gives null.
        return (coverFile != null && coverFile.exists()) ? coverFile : null;
    }
}
