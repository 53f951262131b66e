/*
 * Holds a renderer configuration that adds a "page_renderer" map of template settings on top of
 * the inherited renderer config, read from renderer.json either inside a book or in an extracted
 * directory. Loader reads the text, runs the inherited ConfigLoader on it for the base settings,
 * then deserializes the same text with Gson into this class. It builds a new instance from both
 * results. The serialized map and the transient TemplateMap mirror each other: getTemplates builds
 * the map object lazily and onReading copies it back under the write lock.
 */
package com.melvario.yomemory.v4.book.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.melvario.yomemory.common.addon.AddonInfo;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.OverlayStore;
import com.melvario.yomemory.common.book.context.RendererData;
import com.melvario.yomemory.common.book.context.TemplateConfig;
import com.melvario.yomemory.common.book.context.TemplateMap;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.melvario.cache.FileUtils.TextFile;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

public class RendererConfig extends com.melvario.yomemory.v3.book.page.RendererConfig {

    /**
     * Filled by Gson from the "page_renderer" key and used as the source when the TemplateMap is
     * first built.
     */
    @SerializedName("page_renderer")
    private Map<String, TemplateConfig> pageRenderer;

    /**
     * Transient so Gson neither reads nor writes it. It is either derived from pageRenderer or set
     * directly.
     */
    @Nullable
    private transient TemplateMap pageConfig;

    private RendererConfig() {
    }

    private RendererConfig(AddonInfo info, AddonInfo extraInfo, @NonNull OverlayStore overlayStore,
                           @Nullable TemplateMap pageRenderer) {
        super(info, extraInfo, overlayStore);
        // Keeps both views in step from the start; a null map leaves both fields null.
        this.pageRenderer = pageRenderer == null ? null : pageRenderer.getTemplates();
        this.pageConfig = pageRenderer;
    }

    @Override
    protected void onReading() {
        // The write lock is taken because this method replaces pageRenderer, which readers holding
        // the inherited lock may use.
        lock.writeLock().lock();
        try {
            super.onReading();

            // Copies back from the TemplateMap so that templates set through setTemplates are the
            // ones stored in the serialized field.
            final TemplateMap templates = getTemplates();
            if (templates != null) {
                this.pageRenderer = templates.getTemplates();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Builds the template map lazily from the deserialized renderer entries. */
    @Override
    @Nullable
    public TemplateMap getTemplates() {
        // A null or empty map leaves pageConfig null, so the method returns null and tries again
        // on every call.
        if (pageConfig == null && !CollectionUtils.isEmpty(pageRenderer)) {
            this.pageConfig = new TemplateMap(pageRenderer);
        }
        return pageConfig;
    }

    @Override
    public void setTemplates(TemplateMap templates) {
        // Only the transient view changes here; pageRenderer catches up on the next onReading.
        this.pageConfig = templates;
    }

    public static class Loader extends RendererData.RendererDataStore {

        @Override
        @Nullable
        public Object load(EncryptedBook book) throws IOException {
            return loadFromBook(book);
        }

        @Override
        @Nullable
        public Object loadByKey(@NonNull String key, @NonNull BookContext bc) throws IOException {
            return loadFromPath(key, bc);
        }

        @Nullable
        public RendererConfig loadFromBook(EncryptedBook book) throws IOException {
            final String path = BookFileUtil.getRendererPath(book);
            return parseConfig(path, TextFile.readText(path), false);
        }

        @Nullable
        public RendererConfig loadFromPath(@NonNull String extractedRoot, @NonNull BookContext bc) throws IOException {
            // Path is only passed on for error messages and the base parser; the text itself comes
            // from readExtractedText.
            String path = extractedRoot + File.separator + "renderer.json";
            String content = BookFileUtil.readExtractedText(extractedRoot, "renderer.json");
            return parseConfig(path, content, true);
        }

        @NonNull
        private RendererConfig parseConfig(@NonNull String path, @Nullable String content, boolean unzip)
                throws IOException {

            // A null or empty string means either a missing or an empty file, and both end as
            // FileNotFoundException.
            if (ObjectUtils.isEmpty(content)) {
                throw new FileNotFoundException("renderer config file is not exist or is empty " + path);
            }
            // The base parse runs first, and its result supplies the bitmap config used in the
            // final instance.
            com.melvario.yomemory.v3.book.page.RendererConfig rc =
                    new ConfigLoader().parseConfig(path, content, unzip);

            final Gson gson = new Gson();
            final RendererConfig config;
            try {
                config = gson.fromJson(content, RendererConfig.class);
            } catch (JsonSyntaxException e) {
                throw new IOException("parse renderer config failed: " + path, e);
            }
            // Gson returns null for text that is the JSON literal null, so this is checked apart
            // from syntax errors.
            if (config == null) {
                throw new IOException("parse renderer config failed: " + path);
            }
            // Only the extracted-directory path (unzip true) requires a format version from the
            // base parse.
            if (unzip && rc.getFormatVersion() == null) {
                throw new UnsupportedBookFormatException(0, 1L);
            }
            // A fresh instance is built instead of returning the Gson result so that the bitmap
            // config comes from the base parse; config.getTemplates() builds the TemplateMap from
            // page_renderer here.
            return new RendererConfig(config.getFormatVersion(), config.getEditVersion(), rc.getBitmapConfigV3(), config.getTemplates());
        }
    }
}
