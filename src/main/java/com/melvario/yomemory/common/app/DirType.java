/*
 * Defines a fixed set of directory kinds as constants of one class. Each is registered with the
 * base DefaultEncodedName under the same class name string and its own short name. The short name
 * is also kept locally so that getFilename returns it. The tag filter cache path is built from
 * NET.
 */
package com.melvario.yomemory.common.app;

import android.support.annotation.NonNull;

import org.melvario.cache.PathResolver.DefaultEncodedName;

public class DirType extends DefaultEncodedName {

    public static final DirType SYSTEM = new DirType("system");

    public static final DirType CACHE = new DirType("cache");

    public static final DirType UPLOAD = new DirType("upload");

    public static final DirType DOWNLOAD = new DirType("download");

    public static final DirType DOCUMENT = new DirType("document");

    public static final DirType DATABASE = new DirType("database");

    public static final DirType THUMBNAIL = new DirType("thumbnail");

    public static final DirType TEMP = new DirType("temp");

    public static final DirType BOOK = new DirType("book");

    public static final DirType OLD = new DirType("old");

    public static final DirType NET = new DirType("net");

    public static final DirType TEMPLATE = new DirType("tpl");

    private static final String CLAZZ_NAME = "AppFunctionDirType";

    private final String filename;

    /**
     * Package-private, so new kinds can only be created from this package. The short name goes to
     * the superclass and is also stored for getFilename.
     */
    DirType(@NonNull String filename) {
        super(CLAZZ_NAME, filename);
        this.filename = filename;
    }

    @Override
    public String getFilename() {
        return filename;
    }
}
