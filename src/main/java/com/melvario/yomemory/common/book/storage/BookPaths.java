/*
 * Builds storage paths for books under the app's files path. getBookDir gives the per-book base
 * directory from the format version and sequence, and the two methods on book objects join a
 * BookDirType file name onto it.
 */
package com.melvario.yomemory.common.book.storage;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.DirType;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;

import org.melvario.cache.FileUtils;
import org.melvario.cache.PathResolver;
import org.melvario.cache.PathResolver.DefaultEncodedName;

public class BookPaths {

    /**
     * Resolves an encoded directory name, such as DirType.BOOK, to a path under AppPaths' files
     * path.
     */
    private static final PathResolver<DefaultEncodedName> pathFormatter = new PathResolver<DefaultEncodedName>() {
        @Override
        public String buildPath(@NonNull DefaultEncodedName name) {
            return AppPaths.getFilesPath(name);
        }
    };

    public static String getBookDir(int formatVersion, long bookSeq) {
        // Format versions above 4 throw before any path is built, so every path method here
        // rejects newer formats.
        if (formatVersion > 4) throw new UnsupportedBookFormatException(formatVersion, bookSeq);
        // The book directory is the BOOK directory joined with the sequence number.
        return FileUtils.makeDirectories(pathFormatter.buildPath(DirType.BOOK), bookSeq);
    }

    public static String getBookFilePath(@NonNull Book book, @NonNull BookDirType type) {
        // Gives the full path of the type's entry inside the book directory.
        return FileUtils.makeDirectories(getBookDir(book.getFormatVersion(), book.getSequence()), type.getFilename());
    }

    // Prepares the directory inside the book folder, but returns only its name.
    public static String resolveBookFile(@NonNull Book book, @NonNull BookDirType type) {
        // The built path is discarded, so callers get a name relative to the book directory, not
        // an absolute path.
        FileUtils.makeDirectories(getBookDir(book.getFormatVersion(), book.getSequence()), type.getFilename());
        return type.getFilename();
    }
}
