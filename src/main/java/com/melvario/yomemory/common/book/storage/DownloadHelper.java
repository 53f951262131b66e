/*
 * Builds download file paths for books and book parts, reads saved DownloadItem JSON records back
 * from them, and queries Android's DownloadManager for progress. Book records live at
 * "<dir>/<seq>.download". Part records live at "<dir>/<seq>_<keyId>.download", where dir is the
 * download directory for the object type's code. DownloadStatus carries one query result, or a
 * pending or successful placeholder.
 */
package com.melvario.yomemory.common.book.storage;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.DirType;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookItem.BookItemKey;
import com.melvario.yomemory.common.service.DownloadItem;
import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.cache.FileUtils;
import org.melvario.model.ObjectKey;
import org.melvario.model.TypeDescriptor;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DownloadHelper {

    @NonNull
    public static String getDownloadPath(@NonNull Book book) {
        // For sequence 42 this gives "<dir>/42.download", where dir depends on the book's object
        // type.
        return String.format(Locale.US, "%1$s/%2$d.%3$s",
                getDownloadDir(book.getObjectType()),
                book.getSequence(),
                "download"
        );
    }

    @NonNull
    public static String getBookPath(@NonNull Book book) {
        return String.format(Locale.US, "%1$s/%2$d.%3$s",
                getDownloadDir(book.getObjectType()),
                book.getSequence(),
                BookFileType.BOOK.getSuffix()
        );
    }

    @NonNull
    public static String getPartDownloadPath(@NonNull Book book, @NonNull ObjectKey key) {
        // The directory comes from the key's type, not the book's. For book 42 and key id 7 this
        // gives "<keyTypeDir>/42_7.download".
        return String.format(Locale.US, "%1$s/%2$d_%3$d.%4$s",
                getDownloadDirPath(key.getType()),
                book.getSequence(), key.getId(),
                "download"
        );
    }

    @NonNull
    public static String getPartTempPath(@NonNull Book book, @NonNull ObjectKey key) {
        // Same directory and name as the part record, but with a .tmp extension, so
        // loadDownloadsInDir skips it.
        return String.format(Locale.US, "%1$s/%2$d_%3$d.tmp",
                getDownloadDirPath(key.getType()),
                book.getSequence(), key.getId()
        );
    }

    @NonNull
    public static Map<String, DownloadItem> loadDownloadsForApp(@NonNull ObjectType app) {
        return loadDownloadsInDir(getDownloadDir(app));
    }

    @NonNull
    public static Map<String, DownloadItem> loadDownloadsInDir(@NonNull String dir) {
        final File[] files = new File(dir).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Only JSON records are read; .tmp files and finished book files in the same
                // directory are ignored.
                return filename.endsWith(".download");
            }
        });
        // listFiles returns null when the directory is missing or cannot be listed, and this gives
        // an empty map.
        if (files == null) return new HashMap<>();
        // The element type depends on an exact string match with the BOOK download directory. Any
        // other directory string is read as part downloads keyed by BookItemKey.
        final Type type = getDownloadDir(ObjectType.BOOK).equals(dir) ? new TypeToken<DownloadItem<Book>>() {
        }.getType() : new TypeToken<DownloadItem<BookItemKey>>() {
        }.getType();
        // The map is keyed by each record's absolute path.
        final Map<String, DownloadItem> map = new HashMap<>(files.length);
        for (File file : files) {
            final String path = file.getAbsolutePath();
            DownloadItem downloadItem = FileUtils.JsonFile.readJson(path, type);
            // A record that reads back as null is deleted, so later scans do not see it again.
            if (downloadItem == null) {
                FileUtils.deleteSafely(file);
            } else map.put(path, downloadItem);
        }
        return map;
    }

    @Nullable
    public static DownloadItem<Book> loadBookDownload(@NonNull Book book) {
        final Type type = new TypeToken<DownloadItem<Book>>() {
        }.getType();
        return FileUtils.JsonFile.readJson(getDownloadPath(book), type);
    }

    @Nullable
    public static DownloadItem<BookItemKey> loadPartDownload(@NonNull Book book, @NonNull ObjectKey key) {
        final Type type = new TypeToken<DownloadItem<BookItemKey>>() {
        }.getType();
        return FileUtils.JsonFile.readJson(getPartDownloadPath(book, key), type);
    }

    @NonNull
    public static String getDownloadDir(@NonNull TypeDescriptor app) {
        return getDownloadDirPath(app.getCode());
    }

    @NonNull
    private static String getDownloadDirPath(@NonNull String type) {
        return AppPaths.getDefaultPath(DirType.DOWNLOAD, new String[]{type});
    }

    @Nullable
    public static DownloadStatus queryDownloadStatus(@NonNull Context context, long downloadId) {
        // Ids of zero or below return null without touching the service. This includes the 0 id
        // used by createPending.
        if (downloadId <= 0) return null;
        final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // getSystemService may return null, which also gives null.
        if (manager == null) return null;
        final DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = null;
        try {
            c = manager.query(query);
            // No row for this id means the system has no such download, so null is returned.
            if (!c.moveToFirst()) return null;
            final DownloadStatus status = new DownloadStatus(downloadId);
            status.status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            final String localPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            // The local URI is turned into an absolute file path through its path part. It stays
            // null while the system has not assigned a local file.
            status.localPath = localPath != null ? new File(Uri.parse(localPath).getPath()).getAbsolutePath() : null;
            status.totalSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            status.bytesSoFar = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            return status;
        } finally {
            // The cursor is closed on every return path, including the early null return.
            if (c != null) c.close();
        }
    }

    /**
     * One snapshot of a download. Its fields are package-private and filled in by
     * queryDownloadStatus or by the factory methods below.
     */
    public static class DownloadStatus {

        int status;

        String localPath;

        long totalSize;

        long bytesSoFar;

        long downloadId;

        DownloadStatus(long downloadId) {
            this.downloadId = downloadId;
        }

        public static DownloadStatus createPending() {
            final DownloadStatus status = new DownloadStatus(0);
            status.status = DownloadManager.STATUS_PENDING;
            // A total of 100 lets callers compute progress as bytesSoFar/totalSize, which gives
            // 0/100 here and 100/100 in createSuccessful.
            status.totalSize = 100;
            status.bytesSoFar = 0;
            return status;
        }

        public static DownloadStatus createSuccessful(long downloadId) {
            final DownloadStatus status = new DownloadStatus(downloadId);
            status.status = DownloadManager.STATUS_SUCCESSFUL;
            status.totalSize = 100;
            status.bytesSoFar = status.totalSize;
            return status;
        }

        public int getStatus() {
            return status;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public long getBytesSoFar() {
            return bytesSoFar;
        }
    }
}
