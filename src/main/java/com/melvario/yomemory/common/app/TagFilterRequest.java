/*
 * Fetches the tag filter configuration from the tag/_filter server path and keeps the last usable
 * response as JSON in the current author's NET cache directory. It also prefetches the foreground
 * and background images of each tag and ability. request picks between reading that file and
 * starting a server load. On a server load, TagFilterCallback checks and parses the result,
 * overwrites the file and queues image downloads through ImageDownloadListener, then forwards
 * results to the caller's DataSource on that source's thread mode. TagFilterListener, passed as
 * the second listener, reports handleEmpty when it completes uncancelled. The caller is held only
 * weakly, so a collected caller gets no callback.
 */
package com.melvario.yomemory.common.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.melvario.yomemory.common.book.style.PaintConfig;
import com.melvario.yomemory.common.book.style.TagItem;
import com.melvario.yomemory.common.book.style.TagShowConfig;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.task.AsyncJob;
import com.melvario.yomemory.common.task.CancellableTask;
import com.melvario.yomemory.common.task.NetworkConfig;
import com.melvario.yomemory.common.b.cache.ServerResponse;
import com.melvario.yomemory.common.b.cache.TimedData;

import org.melvario.cache.FileUtils;
import org.melvario.net.BitmapCacheHolder;
import org.melvario.net.BytesLoader;
import org.melvario.net.CacheMode;
import org.melvario.net.DataSource;
import org.melvario.net.UrlParams;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ThreadMode2;
import org.melvario.util.LogUtil;
import org.melvario.ui.UiUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class TagFilterRequest {
    /**
     * The no-argument constructor starts with time 0 and no data, and Gson fills both from JSON.
     * parse rejects a result whose time stays at or below 0 or whose data is missing.
     */
    public static class TagFilterResult extends TimedData<TagShowConfig> {
        public TagFilterResult() {
            super(0L, null);
        }
    }

    /**
     * The path depends on the current author, so each author has a separate cached file under the
     * NET directory.
     */
    private static String getTagFilePath() {
        return AppPaths.getCachePath(AuthorSession.getInstance().getAuthor(), DirType.NET, "tag_filter.json", new String[0]);
    }

    /**
     * Returns null when the file is missing or empty. The file is deleted when it parses with no
     * data or fails to parse, so a bad file is not read again on the next call.
     */
    @Nullable
    public TagFilterResult load() {
        String tagFilePath = getTagFilePath();
        String json = FileUtils.TextFile.readText(tagFilePath);
        if (ObjectUtils.isEmpty(json)) {
            return null;
        }
        try {
            TagFilterResult result = new Gson().fromJson(json, TagFilterResult.class);
            if (result.getData() == null) {
                FileUtils.deleteSafely(new File(tagFilePath));
                return null;
            }
            return result;
        } catch (Exception e) {
            LogUtil.error("TagFilterRequest", "parse tag filter file failed: " + json, e);
            FileUtils.deleteSafely(new File(tagFilePath));
            return null;
        }
    }

    private static class ImageDownloadListener implements BytesLoader.ContainerListener {
        /**
         * Each error uses up one retry, and the same listener object is reused for retries. A URL
         * is therefore requested at most four times: the first attempt plus three retries.
         */
        private int retryCount = 3;
        private final String url;

        private ImageDownloadListener(String url) {
            this.url = url;
        }

        @Override
        public void onResult(BytesLoader.ImageContainer container, boolean immediate) {
            try {
                byte[] data = container.getBytes();
                // Bytes that do not decode to an image give null and are dropped, with nothing
                // cached in memory or on disk.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    return;
                }
                String requestUrl = container.getRequestUrl();
                // The bitmap is put in the memory cache, keyed by request URL, before the disk
                // write. A later failure while writing the file still leaves the bitmap in memory.
                BitmapCacheHolder.getInstance().putBitmap(requestUrl, bitmap);
                String cachedFilePath = FileUtils.getCachedFilePath(requestUrl, YomApp.getApp());
                if (ObjectUtils.isEmpty(cachedFilePath)) {
                    return;
                }
                FileUtils.ensureFile(cachedFilePath, true);
                FileUtils.StreamCopier.copyStream(new ByteArrayInputStream(data),
                        new BufferedOutputStream(new FileOutputStream(new File(cachedFilePath))));
            } catch (Exception ignore) {
                // ignore
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            LogUtil.error("TagFilterRequest", "Download image failed: " + error.getMessage(), null);
            // retry a limited number of times after a short delay
            if (retryCount <= 0) {
                return;
            }
            retryCount--;
            // The retry runs on a new thread that sleeps 2.5 seconds, so the caller's thread is
            // not blocked. If the sleep is interrupted, the retry starts at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2500);
                    } catch (InterruptedException ignore) {
                        // ignore
                    }
                    NetworkConfig.getService().load(url, ImageDownloadListener.this);
                }
            }, "ImageFileDownloadListener.Retry").start();
        }

        @Override
        @NonNull
        public ThreadMode2 getThreadMode() {
            // Asks for results off the main thread, since onResult decodes the image and writes
            // the file.
            return ThreadMode2.ASYNC;
        }
    }

    private static class TagFilterCallback extends AsyncJob<TagFilterResult, TagShowConfig> {
        /**
         * Held weakly so a pending request does not keep the caller alive; once the reference is
         * cleared, callbacks are skipped.
         */
        private final WeakReference<DataSource<ServerResponse, TagFilterResult, TagShowConfig>> callbackRef;

        private TagFilterCallback(@Nullable DataSource<ServerResponse, TagFilterResult, TagShowConfig> callback) {
            this.callbackRef = new WeakReference<>(callback);
        }

        @Override
        public Class<TagFilterResult> getResultClass() {
            return TagFilterResult.class;
        }

        @Override
        @Nullable
        public TagShowConfig parse(@NonNull TagFilterResult result) {
            // A time of zero or less, or missing data, counts as no usable result. Nothing is
            // written or prefetched, and null is returned.
            if (result.getTime() <= 0 || result.getData() == null) {
                return null;
            }
            // persist the result and prefetch the tag images
            String tagFilePath = getTagFilePath();
            // Writes the whole wrapper, time included, replacing the previous file, so load can
            // read it back into the same type.
            FileUtils.TextFile.writeText(tagFilePath, new Gson().toJson(result), FileUtils.WriteMode.OVERWRITE);
            for (TagItem item : result.getData().getTags()) {
                cacheItemImages(item);
            }
            // Abilities are prefetched the same way as tags, so images for both lists end up in
            // the file cache.
            for (TagItem item : result.getData().getAbilities()) {
                cacheItemImages(item);
            }
            return result.getData();
        }

        private void cacheItemImages(TagItem item) {
            PaintConfig paint = item.getPaint();
            if (paint == null) {
                return;
            }
            cacheImage(paint.getForegroundImage());
            cacheImage(paint.getBackgroundImage());
        }

        private void cacheImage(String image) {
            if (ObjectUtils.isEmpty(image)) {
                return;
            }
            String cachedFilePath = FileUtils.getCachedFilePath(image, YomApp.getApp());
            if (ObjectUtils.isEmpty(cachedFilePath)) {
                return;
            }
            File file = new File(cachedFilePath);
            // A file that exists with nonzero length counts as already cached; an empty file is
            // downloaded again.
            if (file.exists() && file.length() > 0) {
                return;
            }
            // Each image gets its own listener, so each image has its own budget of three retries.
            NetworkConfig.getService().load(image, new ImageDownloadListener(image));
        }

        @Override
        public boolean isDataValid(@Nullable ServerResponse serverResponse) {
            return handleEmpty();
        }

        @Override
        public boolean isResultValid(@NonNull final TagShowConfig data) {
            final DataSource<ServerResponse, TagFilterResult, TagShowConfig> callback = callbackRef.get();
            if (callback != null) {
                // The caller's method runs on the thread mode the caller reports, not on the
                // thread that finished parsing.
                UiUtil.runOnThread("TagFilterRequest.onProcessSuccess", callback.getThreadMode(), new Runnable() {
                    @Override
                    public void run() {
                        callback.isResultValid(data);
                    }
                });
            }
            return true;
        }

        @Override
        public boolean handleEmpty() {
            final DataSource<ServerResponse, TagFilterResult, TagShowConfig> callback = callbackRef.get();
            if (callback != null) {
                UiUtil.runOnThread("TagFilterRequest.onProcessFailed", callback.getThreadMode(), new Runnable() {
                    @Override
                    public void run() {
                        callback.handleEmpty();
                    }
                });
            }
            return true;
        }
    }

    /**
     * With forceCache set and a readable cached file, that file's result is returned at once. If
     * tryAny is also set, a server refresh starts as well. In every other case a server load
     * starts, null is returned, and the result arrives only through the callback. For example,
     * forceCache true, tryAny false and a valid file returns the cached result and makes no
     * request.
     */
    @Nullable
    public TagFilterResult request(boolean forceCache, boolean forcePlaceBook, boolean tryAny,
                                   @Nullable DataSource<ServerResponse, TagFilterResult, TagShowConfig> callback) {
        // checking cache
        if (forceCache) {
            TagFilterResult load = load();
            if (load != null) {
                if (tryAny) {
                    requestFromServer(true, forcePlaceBook, callback);
                }
                return load;
            }
        }
        requestFromServer(forceCache, forcePlaceBook, callback);
        return null;
    }

    private void requestFromServer(boolean forceCache, boolean nearbyAsset,
                                   @Nullable DataSource<ServerResponse, TagFilterResult, TagShowConfig> callback) {
        UrlParams urlParams = new UrlParams();
        urlParams.setPath("tag/_filter");
        TagFilterCallback listener = new TagFilterCallback(callback);
        TagFilterListener errorListener = new TagFilterListener(callback);
        // forcePlaceBook from request arrives here as nearbyAsset and is passed straight to the
        // connector along with CacheMode.LONG.
        NetworkConfig.createConnector().load(urlParams.toString(), urlParams, listener, errorListener, forceCache,
                CacheMode.LONG, nearbyAsset, true);
    }

    public static class TagFilterListener extends CancellableTask {
        private final WeakReference<DataSource<ServerResponse, TagFilterResult, TagShowConfig>> callbackRef;

        private TagFilterListener(@Nullable DataSource<ServerResponse, TagFilterResult, TagShowConfig> callback) {
            this.callbackRef = new WeakReference<>(callback);
        }

        @Override
        public void onProgress(int current, int total) {
        }

        @Override
        public void onComplete(@NonNull UrlParams urlParams, Object result) {
            // A cancelled task reports nothing to the caller.
            if (isCancelled()) {
                return;
            }
            DataSource<ServerResponse, TagFilterResult, TagShowConfig> callback = callbackRef.get();
            if (callback != null) {
                callback.handleEmpty();
            }
        }

        @Override
        @NonNull
        public ThreadMode2 getThreadMode() {
            // Asks for onComplete to be delivered on the main thread, so the caller's handleEmpty
            // is called there directly.
            return ThreadMode2.MAIN;
        }
    }
}
