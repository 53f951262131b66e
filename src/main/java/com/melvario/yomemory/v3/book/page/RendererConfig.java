/*
 * Holds the renderer configuration of a v3 book. Gson fills the nested bitmap_renderer map, and at
 * run time that map is wrapped in a RendererCache created on demand. ConfigLoader reads renderer
 * JSON from a book path or an extracted folder and parses the same text twice, as the v2 type and
 * as this type. It then merges the v2 renderers into the cache. onWriting refreshes the cache
 * once, guarded by a constructed flag; onReading then releases the cache and copies its renderers
 * back into the serialized field. createRenderer derives a new instance whose data version is one
 * serial above the edit version.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.melvario.yomemory.common.addon.AddonInfo;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.OverlayStore;
import com.melvario.yomemory.common.book.context.RendererData;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;

import org.melvario.cache.FileUtils.TextFile;
import org.melvario.ui.render.PageRendererConfig;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RendererConfig extends RendererData<RendererCache> {

    /**
     * Filled by Gson. The cache built from it in getBitmapConfigV3 is the working copy.
     */
    @SerializedName("bitmap_renderer")
    private Map<String,
            Map<String,
                    PageRendererConfig>
            > bitmapRenderer = new HashMap<>();

    /**
     * Not written by Gson. It is built either from an OverlayStore in the constructor or on first
     * use from bitmapRenderer.
     */
    @Nullable
    private transient RendererCache bitmapConfigV3;

    //  ======================  wrapped methods  ====================================//

    @Override
    @NonNull
    protected RendererData createFrom(@NonNull final OverlayStore d) {
        return createRenderer(d);
    }

    @Override
    public RendererCache getData() {
        // Creates the cache on first call.
        return getBitmapConfigV3();
    }

    protected RendererConfig() {
        super();
    }

    protected RendererConfig(
            final AddonInfo editInfo,
            final AddonInfo dataInfo,
            @NonNull final OverlayStore bitmapConfig) {
        super(editInfo, dataInfo);
        // Here the cache comes from the OverlayStore, while bitmapRenderer stays an empty map
        // until onReading copies renderers back.
        this.bitmapConfigV3 = new RendererCache(bitmapConfig);
    }

    //  ======================  implement methods  ====================================//


    public RendererCache getBitmapConfigV3() {
        // The cache is created only once per instance, and a later reassignment of bitmapRenderer
        // does not rebuild it.
        if (bitmapConfigV3 == null) {
            bitmapConfigV3 = new RendererCache(bitmapRenderer);
        }
        return bitmapConfigV3;
    }

    protected void mergeFrom(@NonNull final com.melvario.yomemory.v2.book.config.RendererConfig c) {
        lock.writeLock().lock();
        try {
            // The v2 renderers are merged before onWriting so that the one-time refresh sees them.
            getBitmapConfigV3().mergeFrom(c.getRendererConfigV2());
            onWriting();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    protected synchronized void onWriting() {
        lock.writeLock().lock();
        try {
            // Only the first call refreshes, so a merge made after constructed is true is not
            // refreshed again.
            if (constructed) return;
            getBitmapConfigV3().refresh();
            constructed = true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    protected void onReading() {
        lock.writeLock().lock();
        try {
            onWriting();
            getBitmapConfigV3().release();
            // Copying the cache's renderers back makes Gson write the current data under
            // bitmap_renderer.
            bitmapRenderer = getBitmapConfigV3().renderers;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @NonNull
    protected RendererConfig createRenderer(@NonNull final OverlayStore d) {
        final AddonInfo eInfo = getEditVersion();
        // For example, an edit version with serial 4 yields data info with serial 5, the same
        // code, name and description, and the current time.
        final AddonInfo dataInfo = new AddonInfo(eInfo.getSerialNumber() + 1,
                eInfo.getCode(),
                eInfo.getName(),
                TimeUtil.now(),
                eInfo.getDescription());
        // The current format version fills the first AddonInfo slot of the new instance.
        return new RendererConfig(getFormatVersion(), dataInfo, d);
    }

    //  ======================  inner defined type  ====================================//

    public static class ConfigLoader extends RendererData.RendererDataStore {

        @Override
        @NonNull
        public Object load(@NonNull final EncryptedBook book) throws IOException {
            return loadFromBook(book);
        }

        @Override
        @Nullable
        public Object loadByKey(@NonNull final String extractedBase, @NonNull final BookContext context)
                throws IOException {
            return loadFromFolder(extractedBase, context);
        }

        @NonNull
        public RendererConfig loadFromBook(@NonNull final EncryptedBook book) throws IOException {
            // The renderer file inside the book is read as one text.
            final String config = BookFileUtil.getRendererPath(book);
            return parseConfig(config, TextFile.readText(config), false);
        }

        @Nullable
        public RendererConfig loadFromFolder(@NonNull final String extractedBase,
                                             @NonNull final BookContext context)
                throws IOException {
            // The first argument only labels error messages. The text to parse comes from
            // readExtractedText.
            return parseConfig(extractedBase + File.separator + "renderer.json",
                    BookFileUtil.readExtractedText(extractedBase, "renderer.json"),
                    true);
        }

        @NonNull
        public RendererConfig parseConfig(@NonNull final String file, @Nullable final String config,
                                          final boolean isCompleteCheck) throws IOException {

            // Null or empty text becomes a FileNotFoundException naming the file.
            if (ObjectUtils.isEmpty(config)) {
                throw new FileNotFoundException("renderer config file is not exist or is empty " + file);
            }

            final Gson gson = new Gson();
            final com.melvario.yomemory.v2.book.config.RendererConfig configV2;
            final RendererConfig c;
            try {
                // The same text is parsed twice: the v2 type reads the v2 renderer data, and this
                // class reads its own fields such as bitmap_renderer.
                configV2 = gson.fromJson(config, com.melvario.yomemory.v2.book.config.RendererConfig.class);
                c = gson.fromJson(config, RendererConfig.class);
            } catch (JsonSyntaxException e) {
                throw new IOException("parse renderer config failed: " + file, e);
            }
            // Gson can return null instead of throwing, for example on whitespace-only text.
            if (configV2 == null || c == null) {
                throw new IOException("parse renderer config failed: " + file);
            }

            if (isCompleteCheck) {
                // Only folder loads require a format version. Book loads accept its absence.
                if (c.getFormatVersion() == null) throw new UnsupportedBookFormatException(0, 1L);
            }

            // Merging also triggers the one-time refresh through onWriting.
            c.mergeFrom(configV2);

            return c;
        }
    }
}
