/*
 * Resolves a document tag to a photo in the book's photo table, gathers the photo's tagged entries
 * through BookHelper, and then prunes that tag list. Tags whose entity has no marker renderer in
 * the book cache are dropped. Kept tags get a marker icon built only when no file exists yet at
 * the renderer's cache path. The TaggedData returned is what the HTML renderers later turn into
 * markup.
 */
package com.melvario.yomemory.common.book.document2;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.document2.DocumentCodec.BookTag;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.marker.CachedRenderer;

import java.io.File;
import java.util.ArrayList;

import org.melvario.model.DynamicObject;

public class ContentLoader {

    /**
     * Returns null when the tag matches no photo, so callers must check the result before
     * rendering it.
     */
    public TaggedData<PhotoBookItem> loadPhotos(@NonNull final BookAccessor book,
                                                @NonNull final StringBuilder output,
                                                @NonNull final BookTag tag) {
        final YomApp app = YomApp.getApp();
        final BookContext bookConfig = book.getBookConfig();
        final PhotoBookItem photo = bookConfig.getTable(PhotoTableManager.class).findObjectByRef(tag);
        // On a miss, the tag's display text is written into the output in place of the photo, so
        // the document still shows something readable.
        if (photo == null) {
            output.append(tag.getShowParam().getText());
            return null;
        }
        final TaggedData<PhotoBookItem> photoData = BookHelper.collectEntries(bookConfig, photo);
        // drop tags that cannot be rendered and create missing tag icons
        for (DynamicObject tagObject : new ArrayList<>(photoData.getTags())) {
            final CachedRenderer markerRenderer = book.getCache().findRenderer(tagObject.getObject().getEntity());
            if (markerRenderer == null) {
                photoData.removeTag(tagObject);
                continue;
            }
            final String markerIconPath = markerRenderer.cacheFilePath(app, book, tagObject, null);
            File markerIconFile = new File(markerIconPath);
            // An icon already on disk is reused as is; only a missing file triggers buildMarker.
            if (!markerIconFile.exists()) {
                markerRenderer.buildMarker(app, book, tagObject, null, null);
            }
        }
        return photoData;
    }
}
