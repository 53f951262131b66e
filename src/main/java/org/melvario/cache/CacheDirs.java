/*
 * Resolves and creates the storage directories the app writes to, in three scopes: internal
 * storage, the app's external storage, and a shared folder under external storage named after the
 * server URL. Each scope is a CacheDir subclass that supplies a root directory and named
 * subdirectories. The base class creates these on disk on first request and remembers the
 * resulting paths. The app and private scopes are single shared instances, while the public scope
 * is rebuilt on each request and only when both storage permissions are granted.
 */
package org.melvario.cache;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.app.YoApplication;
import org.melvario.ui.PermissionHelper;
import org.melvario.util.ObjectUtils;

public class CacheDirs {

  @NonNull private static final AppCacheDir appCache = new AppCacheDir();
  @NonNull private static final PrivateCacheDir privateCache = new PrivateCacheDir();
  private static PublicCacheDir publicCache;
  private static ReadWriteLock lock = new ReentrantReadWriteLock();

  @Nullable
  public static PublicCacheDir getPublicCache() {
    boolean hasPermission = PermissionHelper.checkPermissions(YoApplication.getInstance(), new String[] {
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    }).allGranted();
    // Both read and write permissions must be granted; each granted call builds a fresh instance,
    // so its remembered paths start empty.
    if (hasPermission) {
      publicCache = new PublicCacheDir();
    } else {
      publicCache = null;
    }
    return publicCache;
  }

  @NonNull
  public static CacheDir getAppCache() {
    return appCache;
  }

  @NonNull
  public static CacheDir getPrivateCache() {
    return privateCache;
  }

  public static class PrivateCacheDir extends CacheDir {

    private PrivateCacheDir() {
      super(StorageScope.PRIVATE);
    }

    @Override
    File findRootDir(Context context) {
      return context.getCacheDir();
    }

    /**
     * Named directories live under internal files storage, not the cache directory used for the
     * root; a null name gives null, which getPathFor turns into an ExportException.
     */
    @Override
    File findDir(Context context, String dirPath) {
      File filesDir = context.getFilesDir();
      return dirPath == null ? null : new File(filesDir, dirPath);
    }
  }

  public static class AppCacheDir extends CacheDir {

    private AppCacheDir() {
      super(StorageScope.APP);
    }

    @Override
    File findRootDir(Context context) {
      File cacheDir = context.getExternalCacheDir();
      // The external cache is used when it exists and the medium is either mounted or built in;
      // otherwise the internal cache directory is the fallback.
      if (cacheDir != null && (
          Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())) {
        return cacheDir;
      }
      return context.getCacheDir();
    }

    @Override
    File findDir(Context context, String dirPath) {
      File filesDir = context.getExternalFilesDir(null);
      if (filesDir == null) {
        throw new ExportException(new IOException("cannot access application files"));
      }
      return new File(filesDir, dirPath);
    }
  }

  public static class PublicCacheDir extends CacheDir {

    private PublicCacheDir() {
      super(StorageScope.PUBLIC);
    }

    public String getPublicRoot() {
      return ObjectUtils.Joiner.join(File.separator, Environment.getExternalStorageDirectory().getAbsolutePath(), YoApplication.getInstance().getServerUrl());
    }

    @Override
    File findDir(Context context, String subDir) {
      // An empty name maps to the public root itself.
      if (ObjectUtils.isEmpty(subDir)) {
        return new File(getPublicRoot());
      }
      return new File(ObjectUtils.Joiner.join(File.separator, Environment.getExternalStorageDirectory().getAbsolutePath(), YoApplication.getInstance().getServerUrl(),
                                  subDir));
    }

    /**
     * The root is the cache subfolder of the public root, for example <external storage>/<server
     * url>/cache.
     */
    @Override
    File findRootDir(Context context) {
      return findDir(context, "cache");
    }
  }

  public static abstract class CacheDir {

    @NonNull public final StorageScope scope;
    /**
     * Maps each requested name to its created absolute path; getPathFor fills it.
     */
    private final HashMap<String, String> pathByName = new HashMap<>();
    private String rootPath = null;

    protected CacheDir(@NonNull StorageScope scope) {
      this.scope = scope;
    }

    abstract File findRootDir(Context context);

    abstract File findDir(Context context, String subDir);

    public final String getPath(Context context, PathResolver.EncodedName name) {
      return getPathFor(context, name.getFilename());
    }

    /**
     * Returns a remembered path when there is one; otherwise asks the subclass for the directory,
     * creates it through FileUtils.makeDirectories and stores the returned path, so the subclass
     * lookup runs once per name per instance.
     */
    public final String getPathFor(Context context, String filename) {
      String cached = pathByName.get(filename);
      if (cached != null) {
        return cached;
      }

      File dir = findDir(context, filename);
      if (dir == null) {
        throw new ExportException(new FileNotFoundException(scope.name() + " dir cannot access: " + filename));
      }
      cached = FileUtils.makeDirectories(dir.getAbsolutePath());
      pathByName.put(filename, cached);
      return cached;
    }

    public final String getRootPath(Context context) {
      if (rootPath != null) {
        return rootPath;
      }

      // A null root surfaces as an ExportException rather than a null path.
      File cacheDir = findRootDir(context);
      if (cacheDir == null) {
        throw new ExportException(new FileNotFoundException("SD card not found"));
      }
      rootPath = FileUtils.makeDirectories(cacheDir.getAbsolutePath());
      return rootPath;
    }

    /**
     * Joins without creating the sub path; for root /x/cache and subPath img/a.png the result is
     * /x/cache/img/a.png.
     */
    public String resolvePath(String subPath, Context context) {
      return getRootPath(context) + File.separator + subPath;
    }
  }
}
