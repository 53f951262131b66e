/*
 * Five named directory kinds for book storage, each passing the shared CLAZZ_NAME and its own type
 * string to the PathResolver.EncodedName constructor.
 */
package com.melvario.yomemory.common.book.storage;

import android.support.annotation.NonNull;

import org.melvario.cache.PathResolver;

public class BookDirType extends PathResolver.EncodedName {
    private static final String CLAZZ_NAME = "BookDirType";

    public static final BookDirType THUMBNAIL = new BookDirType("thumbnail");
    public static final BookDirType ICON = new BookDirType("icon");
    public static final BookDirType RENDERER = new BookDirType("renderer");
    public static final BookDirType DOCUMENT = new BookDirType("document");
    public static final BookDirType OBJECT = new BookDirType("object");

    /**
     * Package-private, so new kinds can only be created inside this package, and every one carries
     * the same CLAZZ_NAME.
     */
    BookDirType(@NonNull String type) {
        super(CLAZZ_NAME, type);
    }
}
