/*
 * Holds a book's page-renderer settings as two maps that Gson reads and writes, and exposes them
 * as a RendererableStoreV2 built lazily from those maps. onWriting refreshes that store once under
 * the inherited write lock. onReading releases it and points the maps at the store's current
 * contents. copyWith makes a new config around another overlay store with a bumped edit version,
 * and RendererConfigLoader parses the JSON from the book's renderer file or an extracted
 * directory, checking the format only for the latter.
 */
package com.melvario.yomemory.v2.book.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.OverlayStore;
import com.melvario.yomemory.common.book.context.RendererData;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.addon.AddonInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.melvario.cache.FileUtils;
import org.melvario.ui.render.PageRendererConfig;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeUtil;

public class RendererConfig extends RendererData<RendererableStoreV2> {

    /**
     * Serialized renderer entries; onReading replaces them with the store's markerRenderers.
     */
    private Map<String, PageRendererConfig> renderer = new LinkedHashMap<>();

    /**
     * Serialized inner renderer entries; onReading replaces them with the store's innerRenderers.
     */
    private Map<String, PageRendererConfig> innerRenderer = new HashMap<>();

    /**
     * transient, so Gson neither writes nor fills it; after parsing it stays null until
     * getRendererConfigV2 builds it from the maps.
     */
    @Nullable
    private transient RendererableStoreV2 bitmapConfigV2 = null;

    @Override
    protected RendererData createFrom(@NonNull OverlayStore bitmapConfig) {

        return copyWith(bitmapConfig);
    }

    @Override
    public RendererableStoreV2 getData() {
        return getRendererConfigV2();
    }

    protected RendererConfig() {
        // reserved for GSON.
    }

    protected RendererConfig(AddonInfo formatVersion, AddonInfo editVersion,
            @NonNull OverlayStore bitmapConfig) {
        super(formatVersion, editVersion);

        this.bitmapConfigV2 = new RendererableStoreV2(bitmapConfig);
    }

    /**
     * Creates the store on first use from renderer and innerRenderer and then reuses it.
     */
    public RendererableStoreV2 getRendererConfigV2() {
        if (this.bitmapConfigV2 == null) {
            this.bitmapConfigV2 = new RendererableStoreV2(renderer, innerRenderer);
        }

        return this.bitmapConfigV2;
    }

    @Override
    protected void onWriting() {
        // constructed is checked and set under the write lock, so once it is set later calls skip
        // the refresh, even with concurrent writers.
        lock.writeLock().lock();
        try {
            if (constructed) {
                return;
            }
            getRendererConfigV2().refresh();
            constructed = true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    protected void onReading() {
        // release() runs before the maps are read, and the fields then refer to the store's maps
        // rather than to copies.
        getRendererConfigV2().release();

        this.renderer = this.getRendererConfigV2().markerRenderers;
        this.innerRenderer = this.getRendererConfigV2().innerRenderers;
    }

    /**
     * The edit version's serial number goes up by one with the current time, keeping its code,
     * name and description, so serial 4 becomes 5; the format version is carried over unchanged.
     */
    protected RendererConfig copyWith(@NonNull OverlayStore bitmapConfig) {
        final AddonInfo e = getEditVersion();
        final AddonInfo newVersion = new AddonInfo(e.getSerialNumber() + 1, e.getCode(), e.getName(),
                TimeUtil.now(), e.getDescription());

        return new RendererConfig(getFormatVersion(), newVersion, new RendererableStoreV2(bitmapConfig));
    }

    public static class RendererConfigLoader extends RendererDataStore {

        @NonNull
        @Override
        public Object load(@NonNull EncryptedBook book) throws IOException {
            return loadRendererConfig(book);
        }

        @NonNull
        @Override
        public Object loadByKey(@NonNull String dir, @NonNull BookContext bookContext) throws IOException {
            return loadRendererConfigFromDir(dir, bookContext);
        }

        @NonNull
        public RendererConfig loadRendererConfig(@NonNull EncryptedBook book) throws IOException {

            // Empty file text or a null parse throws FileNotFoundException naming the path;
            // malformed JSON becomes an IOException with the cause attached.
            String rendererPath = BookFileUtil.getRendererPath(book);
            String text = FileUtils.TextFile.readText(rendererPath);
            if (ObjectUtils.isEmpty(text)) {
                throw new FileNotFoundException(rendererPath);
            }

            final Gson gson = new Gson();

            RendererConfig config;
            try {
                config = gson.fromJson(text, RendererConfig.class);
            } catch (JsonSyntaxException e) {
                throw new IOException("parse renderer config failed: " + rendererPath, e);
            }
            if (config == null) {
                throw new FileNotFoundException(rendererPath);
            }

            return config;
        }

        @NonNull
        public RendererConfig loadRendererConfigFromDir(@NonNull String dir, @NonNull BookContext bookContext)
                throws IOException {

            final String rendererJson = BookFileUtil.readExtractedText(dir, "renderer.json");
            if (ObjectUtils.isEmpty(rendererJson)) {
                throw new FileNotFoundException(dir);
            }

            final Gson gson = new Gson();

            RendererConfig config;
            try {
                config = gson.fromJson(rendererJson, RendererConfig.class);
            } catch (JsonSyntaxException e) {
                throw new IOException("parse renderer config failed: " + dir, e);
            }
            // A missing format version gives UnsupportedBookFormatException(0, 1L), and serial
            // numbers above 2 are rejected, so 1 and 2 load while 3 fails.
            if (config == null) {
                throw new FileNotFoundException(dir);
            } else if (config.getFormatVersion() == null) {
                throw new UnsupportedBookFormatException(0, 1L);
            } else if (2 < config.getFormatVersion().getSerialNumber()) {
                throw new UnsupportedBookFormatException(
                        config.getFormatVersion().getSerialNumber(),
                        1L);
            }

            return config;
        }
    }
}
