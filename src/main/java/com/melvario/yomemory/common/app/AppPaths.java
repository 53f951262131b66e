package com.melvario.yomemory.common.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.net.URLEncoder;

import org.melvario.cache.CacheDirs;
import org.melvario.cache.ExportException;
import org.melvario.cache.FileUtils;
import org.melvario.cache.PathResolver;
import org.melvario.model.TypeDescriptor;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.database.Author;

public class AppPaths {
    /**
     * Get the private cache directory used for the data of the specified author.
     *
     * @param author       the author whose sequence names the base directory
     * @param defaultCache type of group: "folder"
     * @param children     names of the sub directories.
     * @return the directory path
     */
    public static String getCachePath(@NonNull Author author,
            @NonNull PathResolver.DefaultEncodedName defaultCache, @NonNull String... children) {
        // Layout: <private cache>/<author sequence>/<dir name>[/children...]. The base directory
        // is always created.
        final String type = defaultCache.getFilename();
        final String root = FileUtils.makeDirectories(CacheDirs.getPrivateCache().getPathFor(
                YomApp.getApp(), String.valueOf(author.getSequence())), type);
        if (CollectionUtils.isEmpty(children)) {
            return root;
        }
        // Children are joined into one relative path. Example: "a","b" becomes "a/b" on '/'
        // systems, and the whole chain is created.
        return FileUtils.makeDirectories(root, ObjectUtils.Joiner.join(File.separator, children));
    }

    /**
     * Get the private cache directory used for the data of the specified author.
     *
     * @param author       the author whose sequence names the base directory
     * @param defaultCache type of group: "folder"
     * @param type         name of the sub directory
     * @param children     names of further sub directories.
     * @return the directory path
     */
    public static String getCachePath(@NonNull Author author,
            @NonNull PathResolver.DefaultEncodedName defaultCache, String type,
            @NonNull String... children) {
        // Only the base directory is created. The type and children are appended as text. Example:
        // base "B", type "t", children "x" gives "B/t/x".
        String path = getCachePath(author, defaultCache) + File.separator + type;
        if (!CollectionUtils.isEmpty(children)) {
            path += File.separator + ObjectUtils.Joiner.join(File.separator, children);
        }
        return path;
    }

    /**
     * Get the application cache directory of the specified type.
     *
     * @param defaultCache type of group: "folder"
     * @param children     names of the sub directories.
     * @return the directory path
     */
    public static String getDefaultPath(@NonNull PathResolver.DefaultEncodedName defaultCache,
            @NonNull String... children) {
        final String type = defaultCache.getFilename();
        final String root = CacheDirs.getAppCache().getPathFor(YomApp.getApp(), type);
        // Without children, the root is returned as getPathFor gives it. makeDirectories runs only
        // when children are given.
        if (CollectionUtils.isEmpty(children)) {
            return root;
        }
        return FileUtils.makeDirectories(root, ObjectUtils.Joiner.join(File.separator, children));
    }

    /**
     * Get folder for storing similar type of files used by the application.
     *
     * @param defaultCache type of group: "folder"
     * @param type         name of the sub directory
     * @param children     names of further sub directories.
     * @return the directory path
     */
    public static String getDefaultPath(@NonNull PathResolver.DefaultEncodedName defaultCache,
            String type, @NonNull String... children) {
        // Built by concatenation. The type and child directories are not created here.
        String path = getDefaultPath(defaultCache) + File.separator + type;
        if (!CollectionUtils.isEmpty(children)) {
            path += File.separator + ObjectUtils.Joiner.join(File.separator, children);
        }
        return path;
    }

    /**
     * Get the private cache directory of the specified type.
     *
     * @param defaultCache type of group: "folder"
     * @param children     names of the sub directories.
     * @return the directory path
     */
    public static String getExternalPath(@NonNull PathResolver.DefaultEncodedName defaultCache,
            @NonNull String... children) {
        final String type = defaultCache.getFilename();
        // Not split per author, unlike getCachePath.
        final String root = CacheDirs.getPrivateCache().getPathFor(YomApp.getApp(), type);
        if (CollectionUtils.isEmpty(children)) {
            return root;
        }
        return FileUtils.makeDirectories(root, ObjectUtils.Joiner.join(File.separator, children));
    }

    /**
     * Get a directory of the specified type below the application cache root.
     *
     * @param defaultCache type of group: "folder"
     * @param children     names of the sub directories.
     * @return the directory path
     */
    public static String getFilesPath(@NonNull PathResolver.DefaultEncodedName defaultCache,
            @NonNull String... children) {
        final String type = defaultCache.getFilename();
        // The type directory under the app cache root is always created, even with no children.
        final String root = FileUtils.makeDirectories(
                CacheDirs.getAppCache().getRootPath(YomApp.getApp()), type);
        if (CollectionUtils.isEmpty(children)) {
            return root;
        }
        return FileUtils.makeDirectories(root, ObjectUtils.Joiner.join(File.separator, children));
    }

    /**
     * Get the path to store files in the specified location.
     *
     * @param defaultCache predefined values defined in {@link PathResolver.DefaultEncodedName}
     * @param children     names of the sub directories.
     * @return the complete path, or null if no public cache is available or it fails
     */
    @Nullable
    public static String resolvePath(@NonNull PathResolver.DefaultEncodedName defaultCache,
            @NonNull String... children) {
        CacheDirs.PublicCacheDir topic = CacheDirs.getPublicCache();
        // Null when no public cache exists. Callers must handle null.
        if (topic == null) {
            return null;
        }
        try {
            final String root = topic.getPath(YomApp.getApp(), defaultCache);
            if (CollectionUtils.isEmpty(children)) {
                // Unlike getDefaultPath, the root is created even without children.
                return FileUtils.makeDirectories(root);
            }
            return FileUtils.makeDirectories(root, ObjectUtils.Joiner.join(File.separator, children));
        } catch (ExportException ignore) {
            return null;
        }
    }

    /**
     * Get path to place thumbnail files.
     *
     * @param originName origin file name, which will be the part of name of the thumbnail file.
     * @param oid        object id, use for creating the file.
     * @param size       size of the thumbnail
     * @return path to store the thumbnail file
     */
    public static String getThumbnailPath(@NonNull String originName, long oid, int size) {
        // Only a dot past index 0 splits off an extension. "IMG.jpg" with oid 42 gives
        // "IMG_42.jpg", "a.b.c" gives "a.b_42.c", and ".hidden" gives ".hidden_42".
        int dot = originName.lastIndexOf('.');
        String name;
        if (dot > 0) {
            //noinspection StringBufferReplaceableByString
            StringBuilder sb = new StringBuilder();
            sb.append(originName.substring(0, dot));
            sb.append("_");
            sb.append(oid);
            sb.append(".");
            sb.append(originName.substring(dot + 1, originName.length()));
            name = sb.toString();
        } else {
            name = originName + "_" + oid;
        }
        // The name is URL-encoded, so a space becomes '+'. The result is <thumbnail
        // dir>/<size>/<name>, and those directories are not created here.
        return getDefaultPath(DirType.THUMBNAIL, String.valueOf(size), new String[]{URLEncoder.encode(name)});
    }

    /**
     * Get path to place document files.
     *
     * @param type classification, checked before the path is built.
     * @param oid  the object id
     * @param docs descriptor whose code names the sub directory.
     * @return document file path, or null if it can't be resolved.
     * @throws UnsupportedBookFormatException if {@code type} is greater than 4
     */
    @Nullable
    public static String getDocumentPath(int type, long oid, @NonNull TypeDescriptor docs) {
        // Any value above 4 is rejected. Zero and negative values pass.
        if (type > 4) {
            throw new UnsupportedBookFormatException(type, oid);
        }
        // Only the descriptor's code names the directory. type and oid affect only the check above
        // and its exception.
        return resolvePath(DirType.DOCUMENT, docs.getCode());
    }
}
