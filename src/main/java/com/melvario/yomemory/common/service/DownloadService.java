/*
 * Runs downloads through Android's DownloadManager for the comma-separated sub-directories named
 * in the start intent's "path" extra. prepareTask stores that path in the shared DownloadState.
 * runTask loads the download descriptors from each sub-directory of the download area, merges them
 * into the state, enqueues what still needs fetching and, if anything is left, starts a
 * DownloadThread. That thread sleeps for an adaptive interval and polls each download's status,
 * posting EventBus events tagged with a type taken from the item's object and dropping finished or
 * failed entries, until the map is empty or the stop flag is set. A cancel subscriber removes a
 * download from both the manager and the state.
 */
package com.melvario.yomemory.common.service;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.DirType;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookItem;
import com.melvario.yomemory.common.book.storage.DownloadHelper;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.cache.FileUtils;
import org.melvario.util.ObjectUtils;
import org.melvario.util.LogUtil;
import org.melvario.g.signature.Digest;
import org.melvario.g.signature.FileDigests;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * download remote files implementation of {@link android.app.Service}
 * which use Android
 * {@link android.app.DownloadManager}
 * to download remote file
 */
public class DownloadService extends BaseFileService {

    /**
     * Guards only the downloadThread reference, so runTask replacing the poller and onDestroy
     * interrupting it cannot interleave.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * The current polling thread; null before the first runTask that leaves work, and after
     * onDestroy.
     */
    private Thread downloadThread = null;

    @NonNull
    @Override
    protected FileTaskState createModel() {
        // Every other method casts getModel() to DownloadState, so the model must come from
        // newState or from an override of it that returns a subclass.
        return newState();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only driven through start intents.
        throw new UnsupportedOperationException("Unsupported Operation");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the stop flag lets the polling loop end at its next check, while the interrupt
        // below wakes it if it is sleeping.
        stopDownloads();
        final ReadWriteLock lock1 = this.lock;
        lock1.writeLock().lock();
        try {
            if (downloadThread != null) {
                downloadThread.interrupt();
                downloadThread = null;
            }
        } finally {
            lock1.writeLock().unlock();
        }
    }

    @Override
    protected boolean prepareTask(final Intent intent, final int flags, final int startId) {
        final DownloadState state = (DownloadState) getModel();
        final String path = intent.getStringExtra("path");
        // A missing or empty path rejects the request; otherwise the raw comma-separated list is
        // kept for runTask to split.
        if (ObjectUtils.isEmpty(path)) {
            return false;
        }
        state.setPath(path);
        return true;

    }

    @NonNull
    protected DownloadState newState() {
        return new DownloadState();
    }

    @Override
    protected boolean runTask() {
        final DownloadState state = (DownloadState) getModel();
        final Map<String, DownloadItem> map = new HashMap<>();
        // Each comma-separated entry is one sub-directory of the DOWNLOAD area, e.g. "a,b" loads
        // descriptors from both; on a duplicate key the later directory's item wins.
        for (final String subPath : state.getPath().split(",")) {
            final String loadPath = AppPaths.getDefaultPath(DirType.DOWNLOAD, new String[]{subPath});
            final Map<String, DownloadItem>
                    m = DownloadHelper.loadDownloadsInDir(loadPath);
            map.putAll(m);
        }
        // Keys already tracked keep their existing item, so a repeated start does not replace
        // items that already carry a download id.
        state.addDownloadingFiles(map);
        // An enqueue failure is only logged; items already in the state are still polled below.
        try {
            enqueueDownloads();
        } catch (final Exception e) {
            LogUtil.error(getName(), "begin download failed", e);
        }
        // A poller is only needed while something is tracked; with an empty map no thread is
        // started.
        if (!state.downloadingFiles.isEmpty()) {
            final ReadWriteLock lock1 = this.lock;
            lock1.writeLock().lock();
            try {
                // The old thread returns at its next sleep, so only one poller loops at a time.
                if (downloadThread != null) {
                    downloadThread.interrupt();
                }
                downloadThread = new DownloadThread();
                downloadThread.start();
            } finally {
                lock1.writeLock().unlock();
            }
        }
        return true;
    }

    /**
     * enqueue all pending downloads to the Android DownloadManager and
     * publish a begin event for each enqueued download
     */
    private void enqueueDownloads() {
        final DownloadState state = (DownloadState) getModel();
        final DownloadManager manager = (DownloadManager) getSystemService(
                Context.DOWNLOAD_SERVICE);
        // With no DownloadManager nothing is enqueued, but the items stay in the state and the
        // poller still runs.
        if (manager == null) {
            return;
        }
        final Gson gson = new Gson();
        // Iterates a snapshot because entries are removed from the state inside the loop; each key
        // is the path of the item's descriptor file, which is rewritten or deleted below.
        for (final Map.Entry<String, DownloadItem> entry : new HashMap<>(
                state.copyDownloadingFiles()).entrySet()) {
            final DownloadItem item = entry.getValue();

            final File storeFile = new File(item.getLocalPath());
            // A non-empty local file whose digest matches the server's is treated as already
            // downloaded: it leaves the state and a successful DetailedTask is posted without
            // enqueuing.
            if (storeFile.exists()
                    && storeFile.isFile()
                    && storeFile.length() > 0) {
                final Digest digest = item.getServerFile().getDigestInfo();
                // With no server digest the local file cannot be checked and falls through to the
                // normal path; digest errors are swallowed the same way.
                if (null != digest) {
                    try {
                        final Digest fileDigest = FileDigests.digestFileWith(storeFile);
                        if (ObjectUtils.equalsLoosely(digest, fileDigest)) {
                            // File has downloaded, doesn't need to download again
                            state.removeByDownloadId(item.getDownloadId());
                            final String downloadType = getDownloadType(item);
                            // An item with no known type is still removed from the state, only the
                            // event is skipped.
                            if (ObjectUtils.isEmpty(downloadType)) {
                                continue;
                            }
                            final DownloadTask.DetailedTask task =
                                    new DownloadTask.DetailedTask<>(entry.getKey(), item,
                                            DownloadHelper.DownloadStatus.createSuccessful(
                                                    item.getDownloadId()));
                            EventBus.getDefault().post(task, downloadType);
                            continue;
                        }
                    } catch (final Exception ignored) {
                    }
                }
            }
            // A non-zero id means the item was enqueued earlier and the id was saved in its
            // descriptor. Successful goes to updateDownload, pending, running or paused is left to
            // the poller, failed is removed and enqueued again below; a null status also falls
            // through to a new enqueue.
            if (item.getDownloadId() != 0) {
                final DownloadHelper.DownloadStatus
                        status =
                        DownloadHelper.queryDownloadStatus(DownloadService.this,
                                item.getDownloadId());
                if (status != null) {
                    final int intStatus = status.getStatus();
                    if (DownloadManager.STATUS_SUCCESSFUL == intStatus) {
                        updateDownload(item);
                        continue;
                    } else if (DownloadManager.STATUS_FAILED != intStatus) {
                        continue;
                    }
                    manager.remove(item.getDownloadId());
                    item.setDownloadId(0);
                }
            }
            try {
                final Uri uri = Uri.parse(item.getServerFile().getUrl());
                final DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setDestinationUri(Uri.fromFile(new File(item.getLocalPath())));
                // Downloads may only run over Wi-Fi.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                final String t = item.getTitle();
                if (!ObjectUtils.isEmpty(t)) {
                    request.setTitle(t);
                }
                // The new id is written back into the descriptor JSON, so a later run finds it in
                // the status check above instead of enqueuing twice.
                item.setDownloadId(manager.enqueue(request));
                FileUtils.TextFile
                        .writeText(entry.getKey(), gson.toJson(item),
                                FileUtils.WriteMode.OVERWRITE);
            } catch (final Exception e) {
                // Deleting the descriptor keeps a broken item from being loaded on the next run.
                FileUtils.deleteSafely(new File(entry.getKey()));
                LogUtil.error(getName(), "add DownloadManager task failed: "
                        + item.getServerFile().getUrl(), e);
                continue;
            }
            final String downloadType = getDownloadType(item);
            if (ObjectUtils.isEmpty(downloadType)) {
                continue;
            }
            LogUtil.debug("DownloadService", "Download begin: type=" + downloadType
                    + ", store file=" + item.getLocalPath(), null);
            final DownloadTask.BasicTask task = new DownloadTask.BasicTask<>(entry.getKey(), item);
            // Posted sticky so subscribers that register later still receive the begin event.
            EventBus.getDefault().postSticky(task, downloadType);
        }
    }

    /**
     * stop all downloads
     */
    private void stopDownloads() {
        final DownloadState state = (DownloadState) getModel();
        // Only raises the flag; downloads already in DownloadManager keep running.
        state.stop = true;
    }

    /**
     * Receives ValueHolder events on a background thread; the value is a DownloadManager id. The
     * manager entry is removed even when the state does not track that id, and a sticky SimpleTask
     * is posted only for tracked items of a known type.
     */
    @Subscriber(mode = ThreadMode.ASYNC)
    private void cancelDownload(@NonNull final ValueHolder holder) {
        final DownloadState state = (DownloadState) getModel();
        final DownloadManager manager = (DownloadManager) getSystemService(
                Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            return;
        }
        manager.remove(holder.getValue());
        final Map.Entry<String, DownloadItem> entry =
                state.removeByDownloadId(holder.getValue());
        if (entry == null) {
            return;
        }
        final String downloadType = getDownloadType(entry.getValue());
        if (ObjectUtils.isEmpty(downloadType)) {
            return;
        }
        final DownloadTask.SimpleTask<DownloadItem> task =
                new DownloadTask.SimpleTask<>(entry.getKey(), entry.getValue());
        EventBus.getDefault().postSticky(task, downloadType);
    }

    /**
     * update download information
     *
     * @param downloadItem download
     * @return <code>true</code> when the download finished successfully or made progress
     */
    private boolean updateDownload(@NonNull final DownloadItem downloadItem) {
        // Looks up the current tracked entry by id and returns false when it is gone, has no type
        // or no status can be read.
        final DownloadState state = (DownloadState) getModel();
        final Map.Entry<String, DownloadItem> entry =
                state.findByDownloadId(downloadItem.getDownloadId());
        if (entry == null) {
            return false;
        }
        final DownloadItem item = entry.getValue();
        final String downloadType = getDownloadType(item);
        if (ObjectUtils.isEmpty(downloadType)) {
            return false;
        }
        final DownloadHelper.DownloadStatus status =
                DownloadHelper.queryDownloadStatus(DownloadService.this,
                        downloadItem.getDownloadId());
        if (status == null) {
            return false;
        }
        boolean progress = false;
        // Success and failure both drop the item from both maps, but only success counts as
        // progress.
        if (DownloadManager.STATUS_SUCCESSFUL == status.getStatus()) {
            state.removeByDownloadId(item.getDownloadId());
            LogUtil.debug("DownloadService", "Download success: type=" + downloadType
                    + ", locale file=" + item.getLocalPath(), null);
            progress = true;
        } else if (DownloadManager.STATUS_FAILED == status.getStatus()) {
            state.removeByDownloadId(item.getDownloadId());
            LogUtil.debug("DownloadService", "Download failed: type=" + downloadType
                    + ", remote file=" + downloadItem.getServerFile().getUrl()
                    + ", locale file=" + item.getLocalPath(), null);
        } else {
            // For a download still in flight, the last status stored for this item is compared
            // with the new one: a first sighting or more bytes counts as progress, e.g. 2048 then
            // 4096 bytes is progress, 4096 twice is not.
            final DownloadHelper.DownloadStatus s = state.downloadingStatus.get(downloadItem);
            state.downloadingStatus.put(downloadItem, status);
            if (null == s) {
                progress = true;
            } else if (status.getBytesSoFar() > s.getBytesSoFar()) {
                progress = true;
            }
            // Sizes are logged in whole KB by integer division, so 5000 bytes shows as 4.
            LogUtil.debug("DownloadService", "Download progress: type=" + downloadType
                            + ", status=" + status.getStatus()
                            + ", progress=" + status.getBytesSoFar() / 1024L
                            + "/" + status.getTotalSize() / 1024L + " KB"
                    , null);
        }
        final DownloadTask.DetailedTask task = new DownloadTask.DetailedTask<>(entry.getKey(), item, status);
        // The event is posted non-sticky for all three outcomes and carries the fresh status.
        EventBus.getDefault().post(task, downloadType);
        return progress;
    }

    /**
     * get download type
     *
     * @param item download item
     * @return download type
     */
    private String getDownloadType(final DownloadItem item) {
        // Book objects map to the BOOK code and book item keys carry their own type; anything else
        // yields null and callers skip the event.
        if (Book.class.isInstance(item.getObject())) {
            return ObjectType.BOOK.getCode();
        } else if (BookItem.BookItemKey.class.isInstance(item.getObject())) {
            return ((BookItem.BookItemKey) item.getObject()).getType();
        }
        return null;
    }

    /**
     * Poll download update
     */
    private void pollProgress() {
        final DownloadState state = (DownloadState) getModel();
        // A snapshot, because updateDownload removes finished entries while this loop runs.
        final Collection<Map.Entry<String, DownloadItem>>
                entries =
                new HashSet<>(state.copyDownloadingFiles().entrySet());
        boolean progress = false;
        for (final Map.Entry<String, DownloadItem> item : entries) {
            // The non-short-circuit |= makes every download get polled even after one has reported
            // progress.
            progress |= updateDownload(item.getValue());
        }
        if (progress) {
            // Any progress halves the wait and a quiet round doubles it, e.g. 1000 ms becomes 500,
            // or 2000, 4000 and so on up to 30000.
            state.decreaseSleepTime();
        } else {
            state.increaseSleepTime();
        }
    }

    @NonNull
    @Override
    public String getName() {
        return "DownloadService";
    }


    /**
     * state store downloaded and/or downloading files.
     */
    static class DownloadState extends FileTaskState<FileStatus> {
        /**
         * Bounds, in milliseconds, for the poll interval.
         */
        static final int MIN_SLEEP = 500;
        static final int MAX_SLEEP = 30000;

        /**
         * Descriptor path to item for every download not yet finished; read by the poller thread
         * and changed by the service and the cancel subscriber.
         */
        private final Map<String, DownloadItem> downloadingFiles =
                Collections.synchronizedMap(
                        new HashMap<String, DownloadItem>());
        /**
         * Last in-flight status seen per item, used only to detect byte progress; entries are
         * removed together with their item.
         */
        private final Map<DownloadItem, DownloadHelper.DownloadStatus>
                downloadingStatus =
                Collections
                        .synchronizedMap(
                                new HashMap<DownloadItem, DownloadHelper.DownloadStatus>());
        /**
         * flag indicating whether downloads should stop
         */
        volatile boolean stop = false;
        /**
         * time elapse between each download poll
         */
        private volatile AtomicInteger sleepTime = new AtomicInteger(1000);

        DownloadState() {
            super("");
        }

        /**
         * Callers get a copy so they can iterate while the live map changes.
         */
        public synchronized Map<String, DownloadItem> copyDownloadingFiles() {
            return new HashMap<String, DownloadItem>(
                    downloadingFiles);
        }

        /**
         * Existing keys win, so tracked items are never overwritten by freshly loaded ones.
         */
        synchronized void addDownloadingFiles(
                final Map<String, DownloadItem> files) {
            for (final String key : files.keySet()) {
                if (!downloadingFiles.containsKey(key)) {
                    downloadingFiles.put(key, files.get(key));
                }
            }
        }

        /**
         * Removes the match from both maps and returns it, or null when no tracked item has that
         * id.
         */
        @Nullable
        synchronized Map.Entry<String, DownloadItem> removeByDownloadId(
                final long id) {
            final Map.Entry<String, DownloadItem> entry = findByDownloadId(id);
            if (entry != null) {
                downloadingFiles.remove(entry.getKey());
                downloadingStatus.remove(entry.getValue());
            }
            return entry;
        }

        @Nullable
        synchronized Map.Entry<String, DownloadItem> findByDownloadId(
                final long id) {
            // Linear scan returning the first item whose download id matches.
            for (final Map.Entry<String, DownloadItem> entry : downloadingFiles
                    .entrySet()) {
                if (entry.getValue().getDownloadId() == id) {
                    return entry;
                }
            }
            return null;
        }

        void decreaseSleepTime() {
            // Halves and clamps, e.g. 700 becomes 350 and is then raised to 500.
            sleepTime.set(sleepTime.get() / 2);
            if (sleepTime.get() < MIN_SLEEP) {
                sleepTime.set(MIN_SLEEP);
            }
        }

        void increaseSleepTime() {
            // Doubles and clamps, e.g. 20000 becomes 40000 and is then lowered to 30000.
            sleepTime.set(sleepTime.get() * 2);
            if (sleepTime.get() > MAX_SLEEP) {
                sleepTime.set(MAX_SLEEP);
            }
        }

    }

    /**
     * Poller started by runTask; one instance is replaced by the next whenever runTask finds work.
     */
    private class DownloadThread extends Thread {

        public DownloadThread() {
            super("YoMemoryDownloadThread");
        }

        @Override
        public void run() {
            final DownloadState state = (DownloadState) DownloadService.this.getModel();
            // The loop sleeps before its first poll and ends when stopped, when nothing is tracked
            // or when interrupted during a sleep.
            while (!state.stop && !state.downloadingFiles.isEmpty()) {
                try {
                    Thread.sleep(state.sleepTime.get());
                } catch (final InterruptedException e) {
                    return;
                }
                pollProgress();
            }
        }
    }

}
