/*
 * Renders object markers from a page style and keeps non-inner results as PNG files whose path
 * depends on the book, the renderer's mode, the object and the pixel size. buildMarker reuses a
 * non-empty file when caching is on; otherwise it builds layer values through the book's cache,
 * draws them with renderMarker and saves the PNG. drawOverlay paints each configured addon's own
 * marker onto a canvas. The clear methods drop matching entries from the book's bitmap cache and
 * delete the files, for every RendererType.
 */
package com.melvario.yomemory.common.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.storage.RendererPaths;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;
import java.util.Map;

import org.melvario.cache.FileUtils;
import org.melvario.cache2.BitmapCache;
import org.melvario.geom.DrawUtils;
import org.melvario.model.ClassManager;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableDescriptor.BitmapDescriptor2;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.addon.BaseAddon;
import org.melvario.addon.AddonObject;
import org.melvario.ui.render.AttrRendererConfig;
import org.melvario.ui.render.AttrRendererConfig.AttrType;
import org.melvario.ui.render.ElementStyle;
import org.melvario.ui.render.PageRendererConfig;
import org.melvario.ui.render.ValuePair;
import org.melvario.util.KeyAliasMap;
import org.melvario.util.LogUtil;

public class CachedRenderer<D extends MutableObjectHolder> extends MarkerRenderer<D> {
    private final PageRendererConfig style;
    /**
     * True only for the INNER constructor; an inner renderer never reads or writes the disk cache
     * and returns its bitmap directly, and only it builds innerUrl.
     */
    private final boolean inner;

    public CachedRenderer(@NonNull final RendererType kind, @NonNull final PageRendererConfig style) {
        super(kind);
        this.style = style;
        inner = false;
    }

    public CachedRenderer(@NonNull final PageRendererConfig style) {
        super(RendererType.INNER);
        this.style = style;
        inner = true;
    }

    /**
     * The tile size is the smaller side of size, or of the style when size is null, converted with
     * dpToPx and truncated to int; for 48x32 the 32 is used, and a dpToPx result of 64.0 gives 64.
     * clearCacheForSize needs this same int to reach the file.
     */
    public String cacheFilePath(@NonNull final Context context, @NonNull final BookAccessor book,
            @NonNull final D obj,
            @Nullable final PointF size) {
        final float width;
        final float height;
        if (size != null) {
            width = size.x;
            height = size.y;
        } else {
            width = style.getWidth();
            height = style.getHeight();
        }
        return RendererPaths.getTileFilePath(book, mode, obj,
                (int) DrawUtils.dpToPx(Math.min(width, height)));
    }

    @Override
    @NonNull
    public DrawableDescriptor buildMarker(@NonNull final Context context,
            @NonNull final BookAccessor book, @NonNull final D object,
            @Nullable final PointF size, @Nullable final AttrRendererConfig forHighlight) {
        final String filePath = cacheFilePath(context, book, object, size);
        final File cacheFile = new File(filePath);

        // innerUrl is passed to renderMarker and writes the highlight colours in hex, so a
        // foreground of 0xFFFF0000 appears as fgColor=ffff0000; without a highlight it carries the
        // style background instead.
        final String innerUrl = !inner ? null : (forHighlight == null ?
                filePath + "#inner&background=" + style.getBackground() :
                filePath + "#inner&fgColor=" + Integer.toHexString(forHighlight.getForegroundColor()) +
                        "&bgColor=" + Integer.toHexString(forHighlight.getBackgroundColor()) +
                        "&bound=" + forHighlight.getBound());

        // With the cache off, the cached file is always regenerated: it is replaced whole, not
        // deleted first, so another pass that is about to read it still finds it.
        // A zero-length file counts as missing and is regenerated.
        if (YomApp.flags.cacheEnabled && !inner && cacheFile.exists() && cacheFile.isFile()
                && cacheFile.length() > 0) {
            return DrawableDescriptor.fromFile(cacheFile);
        }

        final KeyAliasMap<AttrType> ak = style.getAttrTypes();
        final KeyAliasMap<ValuePair> av = book.getCache().buildLayer(ak, object);
        // No layer values means nothing to draw: EMPTY is returned and no file is written.
        if (av == null) {
            return DrawableDescriptor.EMPTY;
        }
        book.getCache().appendLayers(ak, object, av);

        final Bitmap bitmap =
                renderMarker(context, book, style, object, av, innerUrl, size, forHighlight);
        if (inner) {
            return DrawableDescriptor.fromBitmap(bitmap);
        }
        // A failed save is only logged; the returned descriptor still names the file path.
        try {
            ThumbnailUtil.saveBitmapAsPng(filePath, bitmap);
        } catch (Exception e) {
            LogUtil.error("ObjectRenderer", "save bitmap failed", e);
        }
        return DrawableDescriptor.fromFile(cacheFile);
    }

    @Override
    protected boolean drawOverlay(@NonNull final Context context,
            @Nullable final BookAccessor book, @NonNull final D object,
            final Canvas canvas, @Nullable final AttrRendererConfig forHighlight) {
        // Returns false when nothing can be resolved; once past these checks it returns true even
        // if no addon was drawn.
        if (book == null) {
            return false;
        }
        if (!DynamicObject.class.isInstance(object)) {
            return false;
        }
        final ClassManager manager = book.getRootNode();
        final Map<String, ElementStyle> configs = style.getAddonRendererConfigs();
        final DynamicObject obj = (DynamicObject) object;
        // Entries are keyed by addon code; an entry is skipped when the book has no such addon,
        // the object has no object for it, or no renderer exists for it.
        for (final Map.Entry<String, ElementStyle> entry : configs.entrySet()) {
            final BaseAddon addon = manager.findAddonByCode(entry.getKey());
            final AddonObject addonObject = obj.getAddonObject(entry.getKey());
            if (addon == null || addonObject == null) {
                continue;
            }
            final MarkerRenderer renderer = book.getCache().createRenderer(addon);
            if (renderer == null) {
                continue;
            }
            final ElementStyle element = entry.getValue();
            final RectF bound = element.getBound();
            // The addon marker is requested at the element bound's width and height, then drawn at
            // the scaled bound's top-left corner.
            final DrawableDescriptor descriptor =
                    renderer.buildMarker(context, book, addonObject, new PointF(bound.width(), bound.height()),
                            forHighlight);
            final Bitmap bitmap = DrawableFactory.loadBitmap(context, descriptor, R.drawable.app_missing);
            final RectF afterScale = DrawUtils.scaleRect(bound);
            canvas.drawBitmap(bitmap, afterScale.left, afterScale.top, null);
            // Bitmaps behind a BitmapDescriptor2 are left alone; any other loaded bitmap is
            // recycled right after drawing and must not be kept.
            if (!BitmapDescriptor2.class.isInstance(descriptor)) {
                bitmap.recycle();
            }
        }
        return true;
    }

    /**
     * Removes this object's tiles of every size, under each RendererType, from both the book's
     * bitmap cache and disk.
     */
    public void clearCache(@NonNull final BookAccessor book, @NonNull final D obj) {
        final BitmapCache bitmapCache = book.getNormalCacheKey();
        for (final RendererType type : RendererType.values()) {
            final File[] files =
                    RendererPaths.listTileFilesByKey(book, type, obj);
            for (final File file : files) {
                deleteFile(bitmapCache, file.getAbsolutePath());
            }
        }
    }

    /**
     * Only the tile with this exact pixel size is removed, under each RendererType; size must be
     * the int cacheFilePath produced.
     */
    public void clearCacheForSize(@NonNull final BookAccessor book, @NonNull final D obj,
            final int size) {
        final BitmapCache bitmapCache = book.getNormalCacheKey();
        for (final RendererType type : RendererType.values()) {
            final String file = RendererPaths.getTileFilePath(book, type, obj, size);
            deleteFile(bitmapCache, file);
        }
    }

    private void deleteFile(@NonNull final BitmapCache bitmapCache, @NonNull final String path) {
        final Bitmap bitmap = bitmapCache.get(path);
        if (bitmap != null) {
            bitmap.isRecycled();
        }
        // Drops the cached bitmap keyed by this path, then deletes the file only if it still
        // exists.
        bitmapCache.remove(path);
        final File file = new File(path);
        if (file.exists()) {
            FileUtils.deleteSafely(file);
        }
    }

}
