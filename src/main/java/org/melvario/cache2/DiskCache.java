/*
 * Persists encoded objects on disk in one of two layouts, chosen by the config's disk priority.
 * TEMP entries live in a size-bounded DiskLruCache journal; STABLE entries live as a pair of plain
 * files. Either way, each entry has two parts named by the SHA-256 hex of the key: part 0 is a
 * JSON CacheInfo with creation and expiry times (plus an MD5 digest for persistent configs), and
 * part 1 holds the codec's bytes. Writes encode into memory, then writeStreams copies the bytes
 * out while digesting them. Reads go through readStreams, which checks expiry and the digest
 * before the codec decodes. open shares one instance per config name.
 */
package org.melvario.cache2;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.jakewharton.disklrucache.DiskLruCache;

import org.melvario.app.YoApplication;
import org.melvario.cache.ByteArrayCollector;
import org.melvario.cache.ByteSink;
import org.melvario.cache.CacheDirs;
import org.melvario.cache.FileUtils;
import org.melvario.cache.OutputStreamSink;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.g.signature.Digest;
import org.melvario.g.signature.DigestAlgorithm;
import org.melvario.g.signature.DigestProcessor;
import org.melvario.g.time.TimeUtil;

/**
 * 磁盘对象缓存.
 * <p>Note: 磁盘缓存不支持访问超时的消息通知
 */
public class DiskCache<K, V> extends BaseCache<K, V> {

    // multi cache
    private static final Map<String, DiskCache> diskCaches = Collections.synchronizedMap(new HashMap<String, DiskCache>());

    // journal write lock
    @NonNull
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * When ObjectUtils.isEmpty(name) holds, the STABLE file operations do nothing and report a
     * miss or failure.
     */
    @Nullable
    final String name;
    /**
     * Null when DiskLruCache.open failed; TEMP reads, writes and removes then miss or fail without
     * throwing.
     */
    @Nullable
    private final DiskLruCache journal;

    private DiskCache(@NonNull CacheConfig<K, V> cacheType, @Nullable String name, @Nullable DiskLruCache journal) {
        super(cacheType, null);
        this.name = name;
        this.journal = journal;
    }

    /**
     * Returns the instance already registered under the config name, ignoring the other arguments.
     * Otherwise it opens a journal in diskCacheDir/<URL-encoded name> with two values per entry
     * and a cap of 10 * 1024 * 1024 = 10,485,760 bytes. A failed open still registers an instance,
     * with a null journal.
     */
    @NonNull
    static <K, V> DiskCache<K, V> open(@NonNull CacheConfig<K, V> cacheType, int cacheVersion, @NonNull String diskCacheDir, @NonNull String name) {
        synchronized (diskCaches) {
            DiskCache diskCache = diskCaches.get(cacheType.getName());
            if (diskCache == null) {
                DiskLruCache journal;
                try {
                    journal = DiskLruCache.open(new File(FileUtils.makeDirectories(diskCacheDir, URLEncoder.encode(cacheType.getName()))),
                            cacheVersion, 2, 10 * 1024 * 1024);
                } catch (Exception e) {
                    LogUtil.error("CacheDataSource", "init disk cache failed", e);
                    journal = null;
                }
                diskCache = new DiskCache<>(cacheType, name, journal);
                diskCaches.put(cacheType.getName(), diskCache);
            }
            return diskCache;
        }
    }

    @Override
    protected CachePolicy.StorePriority getPriority() {
        return cacheType.getStrategy().getLevel(CachePolicy.StoreLocation.DISK);
    }

    /**
     * Copies the entry's bytes into a ByteArrayCollector from the store the priority selects, then
     * decodes them. A miss, expiry or digest mismatch yields null. An IOException from decode
     * removes the entry, so the same bytes are not decoded again.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public V get(@NonNull K key) {
        CachePolicy.StorePriority priority = this.getPriority();
        if (priority == null) return null;

        CacheKey<K> cacheKey = new CacheKey<>(cacheType.getName(), key);

        ByteSink sink = new ByteArrayCollector();
        if (CachePolicy.StorePriority.TEMP == priority) {
            if (readJournal(cacheKey, sink)) {
                // do nothing
            } else {
                return null;
            }
        } else if (CachePolicy.StorePriority.STABLE == priority) {
            if (readFiles(cacheKey, sink)) {
                // do nothing
            } else {
                return null;
            }
        } else {
            LogUtil.debug(getTag(), "Unknown store priority: " + priority, null);
            return null;
        }

        byte[] data = ((ByteArrayCollector) sink).getBuffer().toByteArray();
        try {
            return (V) cacheType.codec.decode(key, new ByteArrayInputStream(data));
        } catch (IOException e) {
            this.remove(cacheKey.getKey());
            return null;
        }
    }

    /**
     * A null snapshot is a plain miss. Any exception while reading is logged and the journal entry
     * is deleted, so a corrupt record does not keep failing.
     */
    private boolean readJournal(@NonNull CacheKey<K> cacheKey, @NonNull ByteSink sink) {
        if (journal == null) return false;

        String journalKey = hashKey(cacheKey.getKey());
        try {
            DiskLruCache.Snapshot snapshot = journal.get(journalKey);
            if (snapshot == null) return false;  // Journal miss.
            return readStreams(cacheKey, sink, snapshot.getInputStream(0), snapshot.getInputStream(1));
        } catch (Exception e) {
            LogUtil.error("DiskCacher", "load stream cache failed: " + "type=" + cacheKey.getType() + ", key=" + cacheKey.getKey(), e);
            try {
                journal.remove(journalKey);
            } catch (IOException e1) {
                //ignore delete exception
            }
            return false;  // Journal error.
        }
    }

    /**
     * Both files sit in the per-type directory. A missing file surfaces as FileNotFoundException,
     * an IOException, and counts as a miss.
     */
    private boolean readFiles(@NonNull CacheKey<K> cacheKey, @NonNull ByteSink sink) {
        if (ObjectUtils.isEmpty(name)) return false;

        String journalKey = hashKey(cacheKey.getKey());
        String directory = getDirectory(cacheKey.getType());
        File infoFile = new File(directory, journalKey + ".0");
        File dataFile = new File(directory, journalKey + ".1");

        InputStream is;
        InputStream ds;
        try {
            is = new FileInputStream(infoFile);
            ds = new FileInputStream(dataFile);
            return readStreams(cacheKey, sink, is, ds);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Both input streams are closed in finally whatever the outcome. An entry is stale once
     * expireTime is before now. For example, written at 1000 with a 500 ms lifetime gives
     * expireTime 1500: a read at 1500 succeeds, and one at 1501 removes the entry.
     */
    private boolean readStreams(@NonNull CacheKey<K> cacheKey, @NonNull ByteSink sink, @NonNull InputStream is, @NonNull InputStream ds) throws IOException {
        try {
            Gson gson = new Gson();
            CacheInfo info = gson.fromJson(new InputStreamReader(is, "UTF-8"), CacheInfo.class);
            if (info == null) return false;

            if (info.getExpireTime() < TimeUtil.now()) {
                //缓存数据过期,默认删除缓存数据
                this.remove(cacheKey.getKey());
                return false;
            } else {
                // For persistent configs, the data is streamed into the sink while MD5 is
                // computed, then the length and hash are compared with the stored Digest. A
                // missing digest or a mismatch returns false, and get then discards whatever
                // reached the sink.
                if (cacheType.isPersistent()) {
                    // 持久缓存需要校验摘要
                    if (info.getDigest() == null) return false;

                    DigestProcessor processor = new DigestProcessor(DigestAlgorithm.MD5);
                    if (!FileUtils.StreamCopier.copyStream(ds, sink, processor))
                        return false;
                    Map<DigestAlgorithm, byte[]> res = processor.getResult();
                    if (res == null) return false;
                    Digest digest = Digest.create(processor.getProcessedLength(), res);

                    return info.getDigest().equals(digest);
                } else {
                    return FileUtils.StreamCopier.copyStream(ds, sink);
                }
            }
        } finally {
            try {
                is.close();
            } catch (IOException ignore) {
            }
            try {
                ds.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * The value is encoded into memory before disk is touched, so a codec failure returns false
     * with any existing entry still in place.
     */
    public boolean put(@NonNull K key, @NonNull V value) {
        CachePolicy.StorePriority priority = getPriority();
        if (priority == null) return false;

        if (CachePolicy.StorePriority.TEMP != priority && CachePolicy.StorePriority.STABLE != priority) {
            LogUtil.debug(getTag(), "Unknown store priority: " + priority, null);
            return false;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //noinspection ConstantConditions
        if (!cacheType.codec.encode(key, value, baos)) {
            return false;
        }

        ByteArrayInputStream is = new ByteArrayInputStream(baos.toByteArray());
        CacheKey<K> cacheKey = new CacheKey<>(cacheType.getName(), key);
        switch (priority) {
            case TEMP:
                return writeJournal(cacheKey, is);
            case STABLE:
                return writeFiles(cacheKey, is);
            default:
                LogUtil.debug(getTag(), "Unknown store priority: " + priority, null);
                return false;
        }
    }

    /**
     * Holds the class-wide write lock, shared by every DiskCache, for the whole edit.
     * DiskLruCache's edit returns null while another edit of the same key is open, and that counts
     * as failure. On success the edit is committed and the journal flushed; any exception aborts
     * the edit so no half-written entry is published.
     */
    boolean writeJournal(@NonNull CacheKey<K> cacheKey, @NonNull InputStream is) {
        if (journal == null) return false;

        lock.writeLock().lock();
        try {
            String journalKey = hashKey(cacheKey.getKey());

            DiskLruCache.Editor editor;
            try {
                editor = journal.edit(journalKey);
            } catch (Exception e) {
                return false;
            }
            if (editor == null) return false;

            try {
                OutputStream ds = editor.newOutputStream(1);
                OutputStream os = editor.newOutputStream(0);
                writeStreams(is, os, ds);

                editor.commit();
                journal.flush();
                return true;
            } catch (Exception e) {
                try {
                    editor.abort();
                } catch (IOException ignore) {
                }
                return false;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Deleting both old files first means a failed write cannot leave a new info file beside old
     * data. On IOException both are deleted again, leaving no entry at all.
     */
    boolean writeFiles(@NonNull CacheKey<K> cacheKey, @NonNull InputStream is) {
        if (ObjectUtils.isEmpty(name)) return false;

        String directory = getDirectory(cacheKey.getType());
        String journalKey = hashKey(cacheKey.getKey());
        File infoFile = new File(directory, journalKey + ".0");
        File dataFile = new File(directory, journalKey + ".1");

        FileUtils.deleteSafely(infoFile);
        FileUtils.deleteSafely(dataFile);

        try {
            writeStreams(is, new FileOutputStream(infoFile), new FileOutputStream(dataFile));
            return true;
        } catch (IOException e) {
            FileUtils.deleteSafely(infoFile);
            FileUtils.deleteSafely(dataFile);
            return false;
        }
    }

    /**
     * The data part is written first because the info part needs its MD5 length and hash. Both
     * output streams are closed in finally, even on failure.
     */
    private void writeStreams(@NonNull InputStream is, @NonNull OutputStream os, @NonNull OutputStream ds) throws IOException {
        try {
            OutputStreamSink outputSink = new OutputStreamSink(ds);
            DigestProcessor processor = new DigestProcessor(DigestAlgorithm.MD5);
            if (!FileUtils.StreamCopier.copyStream(is, outputSink, processor)) {
                throw new IOException("copy cache data failed");
            }
            Map<DigestAlgorithm, byte[]> res = processor.getResult();
            if (res == null) {
                throw new IOException("digest cache data failed");
            }

            Digest digest = null;
            //持久的缓存有摘要信息
            if (cacheType.isPersistent()) {
                digest = Digest.create(processor.getProcessedLength(), res);
            }
            // A negative expireMillis never expires (Long.MAX_VALUE). Zero stamps the current
            // time, so the entry is stale from the next millisecond. A positive value is added to
            // now, e.g. now 1000 plus 60000 gives 61000.
            long expireTime;
            if (cacheType.getExpireMillis() < 0) {
                expireTime = Long.MAX_VALUE;
            } else if (cacheType.getExpireMillis() == 0) {
                expireTime = TimeUtil.now();
            } else {
                expireTime = TimeUtil.now() + cacheType.getExpireMillis();
            }

            CacheInfo info = new CacheInfo(TimeUtil.now(), expireTime, digest);
            Gson gson = new Gson();

            if (!FileUtils.StreamCopier.copyStream(new ByteArrayInputStream(gson.toJson(info).getBytes("UTF-8")), new OutputStreamSink(os)))
                throw new IOException("save cache info failed");
        } finally {
            try {
                ds.close();
            } catch (IOException ignore) {
            }
            try {
                os.close();
            } catch (IOException ignore) {
            }
        }
    }

    public void remove(@NonNull K key) {
        CachePolicy.StorePriority priority = getPriority();
        if (priority == null) return;

        CacheKey<K> cacheKey = new CacheKey<>(cacheType.getName(), key);
        if (CachePolicy.StorePriority.TEMP == priority) {
            removeFromJournal(cacheKey);
        } else if (CachePolicy.StorePriority.STABLE == priority) {
            removeFiles(cacheKey);
        } else {
            LogUtil.debug(getTag(), "Unknown store priority: " + priority, null);
        }
    }

    /**
     * Deletes the whole per-type directory that holds STABLE files, whatever the priority.
     */
    public void clear() {
        File dir = new File(getDirectory(cacheType.getName()));
        FileUtils.deleteSafely(dir);
    }

    public void flush() {
    }

    private void removeFromJournal(@NonNull CacheKey<K> cacheKey) {
        if (journal == null) return;

        String journalKey = hashKey(cacheKey.getKey());
        try {
            journal.remove(journalKey);
        } catch (IOException e) {
            //ignore exception
        }
    }

    private void removeFiles(@NonNull CacheKey<K> cacheKey) {
        if (ObjectUtils.isEmpty(name)) return;

        String journalKey = hashKey(cacheKey.getKey());
        String directory = getDirectory(cacheKey.getType());
        File infoFile = new File(directory, journalKey + ".0");
        File dataFile = new File(directory, journalKey + ".1");
        FileUtils.deleteSafely(infoFile);
        FileUtils.deleteSafely(dataFile);
    }

    @Override
    protected String getTag() {
        return "DiskCacher";
    }

    /**
     * Builds <app cache root>/<type> and passes it through FileUtils.makeDirectories. The type is
     * the config name, so each config gets its own directory.
     */
    private String getDirectory(@NonNull String type) {
        return FileUtils.makeDirectories(ObjectUtils.Joiner.buildPath(CacheDirs.getAppCache().getRootPath(YoApplication.getInstance()), type));
    }

    /**
     * Keys are identified only by the SHA-256 hex of toString(), so two keys with equal string
     * forms share one entry.
     */
    private String hashKey(@NonNull Object key) {
        return FileUtils.sha256Hex(key.toString());
    }

    /**
     * Gson stores and reads this by field name, so renaming createTime, expireTime or digestData
     * would make existing entries load with zero or null fields.
     */
    static class CacheInfo implements Serializable {
        long createTime;
        long expireTime;
        @Nullable
        Digest digestData;

        public CacheInfo(long createTime, long expireTime, @Nullable Digest digestData) {
            this.createTime = createTime;
            this.expireTime = expireTime;
            this.digestData = digestData;
        }

        public long getExpireTime() {
            return expireTime;
        }

        @Nullable
        public Digest getDigest() {
            return digestData;
        }
    }
}
