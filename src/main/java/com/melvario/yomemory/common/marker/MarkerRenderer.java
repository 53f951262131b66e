/*
 * Renders a marker bitmap for one data item from a page layout config and a map of attribute
 * values, and caches the result. renderMarker first checks the cache under cacheKey. The cache
 * comes from the book, or is an app-wide one when book is null. It then builds a blank or
 * background-filled bitmap, sized from the config or from the requested drawable size. Next it
 * draws either the lone primary attribute across the content bound, or every configured attribute
 * in its own bound through drawItem. It calls drawOverlay last and then caches the bitmap.
 * drawItem handles text, cached graphics, images loaded through the book, and references, which it
 * draws by asking the linked object's renderer for a nested marker.
 */
package com.melvario.yomemory.common.marker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Debug;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.util.List;
import java.util.Map;

import org.melvario.cache2.BitmapCache;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.geom.DrawUtils;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableFactory;
import org.melvario.model.MutableObject;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.ObjectKey;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.ValueType;
import org.melvario.util.CollectionUtils;
import org.melvario.util.KeyAliasMap;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.IsoTimeFormats;
import org.melvario.g.time.TimeFormat;
import org.melvario.ui.render.AttrRendererConfig;
import org.melvario.ui.render.AttrRendererConfig.AttrType;
import org.melvario.ui.render.ElementStyle;
import org.melvario.ui.render.PageRendererConfig;
import org.melvario.ui.render.ValuePair;

public abstract class MarkerRenderer<D> {

    /**
     * Marker size in whole pixels, read once from the map_marker_size dimension when the class
     * loads.
     */
    public static final float markerSize;

    /**
     * Both coordinates hold the same value: the map_marker_size dimension divided by
     * DrawUtils.density and truncated to an int.
     */
    public static final PointF markerAnchor;

    static {
        // This runs at class load, so YomApp.getApp() must already return an instance by the
        // first use of any renderer.
        final Resources resources = YomApp.getApp().getResources();
        // getDimensionPixelOffset truncates the dimension to whole pixels rather than rounding.
        markerSize = resources.getDimensionPixelOffset(R.dimen.map_marker_size);
        //noinspection SuspiciousNameCombination
        final int width = (int) (resources.getDimension(R.dimen.map_marker_size) / DrawUtils
                .density);
        // x and y are equal, so the anchor always sits on the marker's diagonal.
        markerAnchor = new PointF(width, width);
    }

    /**
     * Renderer type given at construction, kept for subclasses.
     */
    protected final RendererType mode;

    public MarkerRenderer(@NonNull RendererType mode) {
        this.mode = mode;
    }

    /**
     * Returns the cached bitmap when there is one and no debugger is attached; otherwise it draws
     * a fresh one. drawableSize is in the same units as the config's width and height. When
     * drawableSize is given, every attribute bound is scaled by its ratio to the config size.
     */
    @NonNull
    protected final Bitmap renderMarker(@NonNull Context context,
            @Nullable BookAccessor book, @NonNull PageRendererConfig config,
            @NonNull D data, @NonNull KeyAliasMap<ValuePair> values, @Nullable String cacheKey,
            @Nullable PointF drawableSize,
            @Nullable AttrRendererConfig overrideConfig) {
        // The same cache serves whole markers under cacheKey and scaled backgrounds under the
        // background key built below.
        final BitmapCache cacheManager =
                book == null ? YomApp.createNormalText("YoObject") : book.getNormalCacheKey();
        final Bitmap found = cacheManager.get(cacheKey);
        // while a debugger is attached the cached bitmap is dropped and rendered again
        if (Debug.isDebuggerConnected()) {
            cacheManager.remove(cacheKey);
        } else if (found != null) {
            return found;
        }
        float targetWidth;
        float targetHeight;
        float zoomX;
        float zoomY;
        // With a drawableSize, the target is that size converted to pixels, and the zoom is its
        // ratio to the config size. For example, a 40x40 config with drawableSize 20x30 gives
        // zoomX 0.5 and zoomY 0.75. Without one, the config size is used at zoom 1.
        if (null != drawableSize) {
            targetWidth = DrawUtils.dpToPx(drawableSize.x);
            targetHeight = DrawUtils.dpToPx(drawableSize.y);
            zoomX = drawableSize.x / config.getWidth();
            zoomY = drawableSize.y / config.getHeight();
        } else {
            targetWidth = DrawUtils.dpToPx(config.getWidth());
            targetHeight = DrawUtils.dpToPx(config.getHeight());
            zoomX = 1;
            zoomY = 1;
        }
        Bitmap bitmap = null;
        // The configured background is used only when there is no override config; with an
        // override, drawing starts on a blank bitmap.
        final String background = overrideConfig == null ? config.getBackground() : null;
        if (ObjectUtils.isEmpty(background)) {
            // From API 17, the overload taking display metrics gives the bitmap the screen
            // density.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                bitmap = Bitmap.createBitmap(context.getResources()
                        .getDisplayMetrics(), (int) targetWidth, (int) targetHeight, Bitmap.Config
                        .ARGB_8888);
            } else {
                //noinspection deprecation
                bitmap = Bitmap
                        .createBitmap((int) targetWidth, (int) targetHeight, Bitmap.Config
                                .ARGB_8888);
            }
        } else {
            final String backgroundCacheKey;
            // The key holds the target width and height and the book sequence, so one background path
            // at another size or in another book gets its own entry.
            if (null != book) {
                backgroundCacheKey =
                        "yomemory://map/marker/bg/" + (int) targetWidth + 'x' + (int) targetHeight +
                                '/' + book.getBook().getSequence() + '/' + background;
            } else {
                backgroundCacheKey =
                        "yomemory://map/marker/bg/" + (int) targetWidth + 'x' + (int) targetHeight +
                                '/' + background;
            }
            //noinspection ConstantConditions
            Bitmap backgroundBitmap = cacheManager.get(backgroundCacheKey);
            // A copy is drawn on, so the cached background bitmap itself is never painted over.
            if (null != backgroundBitmap) {
                bitmap = ThumbnailUtil.copyBitmap(backgroundBitmap);
            } else {
                // Without a book nothing is loaded and a blank bitmap is used. The load is asked
                // for at the smaller target side, e.g. 32 for a 48x32 target.
                backgroundBitmap = null == book ? null :
                        ThumbnailUtil
                                .loadBitmap(context, book, background,
                                        (int) Math.min(targetWidth, targetHeight), true);
                if (null == backgroundBitmap) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        bitmap = Bitmap.createBitmap(context.getResources().getDisplayMetrics(),
                                (int) targetWidth, (int) targetHeight, Bitmap.Config.ARGB_8888);
                    } else {
                        //noinspection deprecation
                        bitmap = Bitmap
                                .createBitmap((int) targetWidth, (int) targetHeight,
                                        Bitmap.Config.ARGB_8888);
                    }
                } else {
                    final Bitmap scaledBitmap = ThumbnailUtil
                            .scaleBitmap(backgroundBitmap, (int) targetWidth, (int) targetHeight);
                    // The original is recycled only when scaleBitmap returned a different object;
                    // recycling the returned one would break the entry cached next.
                    if (backgroundBitmap != scaledBitmap) {
                        backgroundBitmap.recycle();
                    }
                    // The scaled background is cached under its size- and book-specific key and
                    // only a copy is painted on.
                    cacheManager.put(backgroundCacheKey, scaledBitmap);
                    bitmap = ThumbnailUtil.copyBitmap(scaledBitmap);
                }
            }
        }
        final Canvas canvas = new Canvas(bitmap);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        final List<AttrRendererConfig> attrConfigList = config.getAttrRendererConfigs();
        final Map<String, ElementStyle> addonConfigMap = config.getAddonRendererConfigs();
        final String primary = config.getPrimary();
        final ValuePair primaryValue =
                ObjectUtils.isEmpty(primary) ? null : values.get(primary);
        final List<AttrRendererConfig> primaryConfigs = config.findAttrRendererConfigs(primary);
        // The primary attribute is drawn alone across the content bound only when all of these
        // hold: a primary code is set and has a value, it is the only entry in values, there are
        // no addon configs, and exactly one attribute config exists for it. For example, a second
        // value or an addon config sends drawing to the loop below.
        if (null != primary && null != primaryValue && 1 == values
                .size() && CollectionUtils
                .isEmpty(addonConfigMap) && values.contains(primary) &&
                primaryConfigs.size() == 1) {
            final AttrRendererConfig primaryConfig = primaryConfigs.get(0);
            drawItem(context, book, data, primaryValue, primaryConfig, canvas, config
                    .getContentBound(), zoomX, zoomY, overrideConfig);
        } else {
            // Each configured attribute is drawn in its own bound; a code with no entry passes a
            // null pair, which drawItem treats as empty.
            for (final AttrRendererConfig attrConfig : attrConfigList) {
                final ValuePair pair = values.get(attrConfig.getCode());
                drawItem(context, book, data, pair, attrConfig, canvas, attrConfig.getBound(),
                        zoomX, zoomY, overrideConfig);
            }
        }
        // Called after the attributes so whatever a subclass paints lies on top of them.
        drawOverlay(context, book, data, canvas, overrideConfig);

        // With an empty cacheKey nothing is stored, so each call renders a new bitmap.
        if (!ObjectUtils.isEmpty(cacheKey)) {
            cacheManager.put(cacheKey, bitmap);
        }
        return bitmap;
    }

    /**
     * Default draws nothing and returns false; renderMarker ignores the return value.
     */
    protected boolean drawOverlay(@NonNull Context context, @Nullable BookAccessor book,
            @NonNull D data, Canvas canvas, @Nullable AttrRendererConfig overrideConfig) {
        return false;
    }

    /**
     * Turns a value into text with the attribute's format pattern. Each value type is converted to
     * the Java type the placeholders expect, with 0, 0.0 or false when conversion fails.
     */
    private String formatValue(@NonNull String format, @NonNull ValuePair pair) {
        final ValueType valueType = pair.getFirst();
        final String valueString;

        final Object value = pair.getSecond();
        // TIME uses format as a TimeFormat pattern rather than a String.format pattern.
        if (ValueType.TIME == valueType) {
            long date = ObjectUtils.toLong(pair.getSecond(), 0);
            // A value that does not convert to a positive long is parsed as an ISO time string; if
            // that also gives zero or less, the result is an empty string.
            if (date <= 0) {
                date = IsoTimeFormats.parseOr(ObjectUtils.toStringSafe(pair.getSecond()), 0);
            }
            if (date <= 0) {
                return "";
            }
            return TimeFormat.getInstance(format).format(date);
        }

        if (ValueType.TEXT == valueType) {
            valueString = String.format(format, ObjectUtils.toStringSafe(value));
        } else if (ValueType.INT == valueType) {
            // Converted to long so %d placeholders accept it; values that do not convert become 0.
            valueString =
                    String.format(format, ObjectUtils.toLong(value, 0l));
        } else if (ValueType.REAL == valueType) {
            valueString =
                    String.format(format, ObjectUtils.toDouble(value, 0d));
        } else if (ValueType.BOOL == valueType) {
            valueString =
                    String.format(format, ObjectUtils.toBoolean(value, false));
        } else if (ValueType.ENUM == valueType) {
            valueString = String.format(format, ObjectUtils.toStringSafe(value));
        } else if (ValueType.DICT == valueType) {
            valueString = String.format(format, ObjectUtils.toStringSafe(value));
        } else {
            valueString = String.format(format, value);
        }
        return valueString;
    }

    /**
     * Draws one attribute value into the canvas at its bound, scaled by zoomX and zoomY. The
     * override config, when present, supplies the colors and the empty-value name.
     */
    private void drawItem(@NonNull Context context, @Nullable BookAccessor book,
            @NonNull D data,
            @Nullable ValuePair valuePair,
            @NonNull AttrRendererConfig attrConfig, @NonNull Canvas canvas, @NonNull RectF bound,
            float zoomX, float zoomY, @Nullable AttrRendererConfig overrideConfig) {
        // The bound is widened by one unit on the left and top before being passed through the
        // zoom scaling and then a second DrawUtils.scaleRect.
        final RectF dest = DrawUtils.scaleRect(DrawUtils
                .scaleRect(new RectF(bound.left - 1, bound.top - 1, bound.right, bound.bottom),
                        zoomX, zoomY));
        // An empty value draws nothing, except when data carries an object key whose id is
        // Long.MAX_VALUE. In that case a fitted placeholder text built from the attribute's name
        // is drawn.
        if (valuePair == null || ObjectUtils.isEmptyValue(valuePair.getSecond())) {
            if (ObjectKey.HasObjectKey.class.isInstance(data)
                    && ((ObjectKey.HasObjectKey) data).getKey().getId() == Long.MAX_VALUE) {
                DrawUtils.drawTextFitted(
                        context.getString(R.string.tag_attr_empty_show_format, DrawableFactory.resolve(
                                overrideConfig != null ? overrideConfig.getNameDesc() : attrConfig
                                        .getNameDesc())),
                        canvas, dest, overrideConfig == null ? attrConfig.getForegroundColor() :
                                overrideConfig.getForegroundColor(), overrideConfig == null ? attrConfig
                                .getBackgroundColor() : overrideConfig.getBackgroundColor());
            }
            return;
        }
        final AttrType type = attrConfig.getType();
        if (AttrType.TEXT == type) {
            final String param = attrConfig.getParam();
            // Without a param the raw value is shown via String.valueOf; with one, formatValue
            // applies the pattern.
            final String valueString = ObjectUtils.isEmpty(param) ? String.valueOf(valuePair.getSecond()) :
                    formatValue(param, valuePair);
            DrawUtils
                    .drawTextFitted(valueString, canvas, dest, overrideConfig == null ? attrConfig
                                    .getForegroundColor() :
                                    overrideConfig.getForegroundColor(), overrideConfig == null ?
                            attrConfig
                                    .getBackgroundColor() : overrideConfig.getBackgroundColor());
        } else if (AttrType.GRAPHICS == type) {
            // GRAPHICS only reads the value path from the cache and never loads it. A missing or
            // recycled entry is removed and nothing is drawn.
            String path = (String) valuePair.getSecond();
            final BitmapCache cacheKey =
                    book == null ? YomApp.createNormalText("YoObject") :
                            book.getNormalCacheKey();
            Bitmap bitmap = cacheKey.get(path);
            if (bitmap == null || bitmap.isRecycled()) {
                cacheKey.remove(path);
                return;
            }
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    dest, null);
        } else if (book == null) {
            return;
        }
        if (AttrType.IMAGE == type) {
            final int width = (int) dest.width();
            final int height = (int) dest.height();
            // Loaded at the smaller side of dest, e.g. 32 for a 48x32 rectangle, and stretched
            // into dest by drawBitmap.
            @SuppressWarnings("ConstantConditions") final Bitmap origin = ThumbnailUtil
                    .loadBitmap(context, book, (String) valuePair.getSecond(),
                            width > height ? height : width, true);
            if (origin == null) {
                return;
            }
            canvas.drawBitmap(origin, new Rect(0, 0, origin.getWidth(), origin.getHeight()), dest,
                    null);
            // Loaded fresh on each call and not cached here, so it is recycled right after
            // drawing.
            origin.recycle();
        } else if (AttrType.REFERENCE == type) {
            final BookContext bookConfig = book.getBookConfig();
            MutableObjectHolder<?> link = null;
            //noinspection ConstantConditions
            if (!ObjectUtils.isEmptyValue(valuePair.getSecond())) {
                //noinspection ConstantConditions
                link = bookConfig.findTyped(ObjectUtils.toStringSafe(valuePair.getSecond()));
            }
            // Failing that, param names the relation. The link is found through the relation table
            // from the current object's entity code and id.
            if (link == null) {
                final String param = attrConfig.getParam();
                if (ObjectUtils.isEmpty(param)) {
                    return;
                }
                final MutableObject object;
                if (MutableObject.class.isInstance(data)) {
                    object = (MutableObject) data;
                } else if (MutableObjectHolder.class.isInstance(data)) {
                    object = ((MutableObjectHolder) data).getObject();
                } else {
                    object = null;
                }
                if (object == null) {
                    return;
                }
                final List<Long> ids = bookConfig
                        .getTable(ObjectRelationTableManager.class)
                        .findRelatedIdsByKey(object.getEntity().getCode(),
                                object.getId(), param);
                // Exactly one related id is required; none or several draw nothing.
                if (ids.isEmpty() || ids.size() > 1) {
                    return;
                }
                link = bookConfig.findBook(param, ids.get(0));
            }
            if (link == null) {
                return;
            }
            final TypeDescriptor typeDescriptor = link.getObject().getEntity();
            // The linked type's renderer comes from the book's cache; the raw cast lets a holder
            // of any type be passed in.
            @SuppressWarnings("unchecked,ConstantConditions") final MarkerRenderer<MutableObjectHolder> renderer =
                    (MarkerRenderer<MutableObjectHolder>) (MarkerRenderer) book
                            .getCache()
                            .createRenderer(typeDescriptor);
            if (renderer == null) {
                return;
            }
            // The nested size adds back the one unit dest was widened by and applies the zoom.
            // attrConfig is passed as the override config.
            final DrawableDescriptor marker = renderer
                    .buildMarker(context, book, link, new PointF((bound.width() + 1) * zoomX,
                            (bound.height() + 1) * zoomY), attrConfig);
            final Bitmap thumbnail =
                    DrawableFactory.loadBitmap(context, marker, R.drawable.app_missing);
            // Drawn unscaled at dest's top-left corner; it falls back to the app_missing drawable
            // when the descriptor cannot be loaded.
            canvas.drawBitmap(thumbnail, dest.left, dest.top, null);
            if (!DrawableDescriptor.BitmapDescriptor2.class.isInstance(marker)) {
                thumbnail.recycle();
            }
        }
    }

    /**
     * Implemented by subclasses to produce the marker for data. drawItem calls it on a linked
     * object's renderer with an explicit size and the attribute config as override.
     */
    @NonNull
    public abstract DrawableDescriptor buildMarker(@NonNull Context context,
            @NonNull BookAccessor book,
            @NonNull D data, @Nullable PointF drawableSize,
            @Nullable AttrRendererConfig overrideConfig);
}
