/*
 * Serializable base for a book's renderer data, pairing the OverlayStore returned by getData with
 * two AddonInfo version stamps. The two-argument constructor and updateEditVersion each derive a
 * new edit version by adding one to the serial number and stamping the current time. onWriting and
 * onReading call refresh and release on the store around rebuilds and serialization.
 * RendererDataStore.save calls onReading, writes the object as JSON with Gson to the book's
 * renderer path, and rethrows any write error through SneakyThrows.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.melvario.yomemory.common.addon.AddonInfo;
import com.melvario.yomemory.common.addon.Version;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.storage.BookFileUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.SneakyThrows;

import org.melvario.cache.FileUtils;
import org.melvario.cache.FileUtils.WriteMode;
import org.melvario.g.time.TimeUtil;

public abstract class RendererData<B extends OverlayStore> implements Serializable {

    private AddonInfo formatVersion;
    private AddonInfo editVersion;

    /**
     * Transient, so neither Java serialization nor Gson writes these fields.
     */
    protected transient boolean constructed = false;
    protected transient ReadWriteLock lock = new ReentrantReadWriteLock();

    public RendererData() {
    }

    public RendererData(final AddonInfo currentVersion, final AddonInfo previous) {
        this.formatVersion = currentVersion;
        // Example: a previous serial of 4 gives an edit serial of 5, keeping the previous code,
        // name and description; previous must not be null.
        this.editVersion = new AddonInfo(previous.getSerialNumber() + 1, previous.getCode(), previous.getName(),
                TimeUtil.now(), previous.getDescription());

    }

    public AddonInfo getFormatVersion() {
        return formatVersion;
    }

    public AddonInfo getEditVersion() {
        return editVersion;
    }

    public void updateEditVersion() {
        AddonInfo old = this.getEditVersion();
        // Example: serial 4 becomes 5 and the code moves to Version.nextMinor of the old code; an
        // edit version must already be set.
        this.editVersion = new AddonInfo(old.getSerialNumber() + 1,
                new Version(old.getCode()).nextMinor().toString(), old.getName(),
                TimeUtil.now(), old.getDescription());
    }

    /**
     * Subclasses that carry templates override both methods; with these defaults,
     * RendererManager.mergeTemplates has no lasting effect.
     */
    public void setTemplates(TemplateMap templateMap) {
        // not support by default
    }

    @Nullable
    public TemplateMap getTemplates() {
        // not support by default
        return null;
    }

    public abstract B getData();


    protected void onWriting() {
        B data = this.getData();
        if (data != null) data.refresh();
    }

    protected void onReading() {
        B data = this.getData();
        if (data != null) data.release();
    }

    @NonNull
    public final RendererData<B> rebuildWith(@NonNull final BookAccessor book,
                                             @NonNull final Map<String, String> fileNames) {
        this.onWriting();
        // getData must be non-null here, unlike in onWriting, and the rebuilt data comes back as a
        // new object from createFrom.
        OverlayStore newData = this.getData().withImages(book, fileNames);
        return this.createFrom(newData);
    }

    protected abstract RendererData createFrom(@NonNull OverlayStore newData);

    public static abstract class RendererDataStore<R extends RendererData<?>> implements BookLoader<R> {

        @Override
        @SneakyThrows
        public void save(@NonNull final EncryptedBook book, @NonNull final R data) {
            data.onReading();
            final String jsonString = new Gson().toJson(data);
            final String path = BookFileUtil.getRendererPath(book);
            final IOException e = FileUtils.TextFile.writeText(path, jsonString, WriteMode.OVERWRITE);
            if (e != null) throw e;
        }

    }

}
