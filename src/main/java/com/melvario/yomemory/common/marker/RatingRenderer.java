/*
 * Draws a rating record as a bitmap of stars. buildMarker takes its size from the argument or from
 * the rating layer item for this renderer's mode; renderRating converts that to pixels, loads one
 * star image and lays out as many stars as the score. Finished images are cached in the book's
 * page cache by score, pixel size and highlight colours, and star images by star size. The
 * starBitmap field is set by renderRating and read by drawRow, drawColumn and drawStar, so those
 * helpers work only after it has been loaded.
 */
package com.melvario.yomemory.common.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.rating.RatingRecord;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import org.melvario.cache2.BitmapCache;
import org.melvario.geom.DrawUtils;
import org.melvario.model.DrawableDescriptor;
import org.melvario.ui.render.AttrRendererConfig;
import org.melvario.ui.render.PageRendererConfig;
import org.melvario.util.ObjectUtils;

public class RatingRenderer extends MarkerRenderer<RatingRecord> {

    private Bitmap starBitmap;
    /**
     * When true, the star image comes from the INNER layer item rather than the one for this
     * renderer's mode.
     */
    private final boolean innerOnly;

    public RatingRenderer(@NonNull final RendererType kind, final boolean innerOnly) {
        super(kind);
        this.innerOnly = innerOnly;
    }

    @Override
    @NonNull
    public DrawableDescriptor buildMarker(@NonNull final Context context,
            @NonNull final BookAccessor book, @NonNull final RatingRecord obj,
            @Nullable final PointF size,
            @Nullable final AttrRendererConfig forHighlight) {
        // A score of zero or less renders nothing.
        if (obj.getRatingValue().getScore() <= 0) {
            return DrawableDescriptor.EMPTY;
        }
        final PointF use;
        if (size == null) {
            final LayerItemHolder item = book.getRatingConfig()
                    .getStore().findLayerItemByKind(mode, obj.getPlug().getEntity());
            // With no size and no layer item for this mode, there is nothing to size the image by.
            if (item == null) {
                return DrawableDescriptor.EMPTY;
            }
            final PageRendererConfig style = item.getView();
            use = new PointF(style.getWidth(), style.getHeight());
        } else {
            use = size;
        }
        final Bitmap bitmap = renderRating(context, book, obj, use, forHighlight);
        return DrawableDescriptor.fromBitmap(bitmap);
    }

    private Bitmap renderRating(@NonNull final Context context,
            @NonNull final BookAccessor book, @NonNull final RatingRecord obj,
            @NonNull final PointF size,
            @Nullable final AttrRendererConfig forHighlight) {
        @NonNull
        final PointF realSize = new PointF(DrawUtils.dpToPx(size.x), DrawUtils.dpToPx(size.y));
        final Bitmap bitmap =
                Bitmap.createBitmap((int) realSize.x, (int) realSize.y, Bitmap.Config.ARGB_8888);
        final String starKey;
        final float starSize;
        // The star size fits five stars along the longer side without exceeding the shorter one:
        // 200x40 px gives min(40, 40) = 40, 40x300 gives min(40, 60) = 40, and a square 100x100
        // gives 50.
        if (realSize.x > realSize.y) {
            starSize = Math.min(realSize.x / 5, realSize.y);
        } else if (realSize.x < realSize.y) {
            starSize = Math.min(realSize.x, realSize.y / 5);
        } else {
            starSize = realSize.x / 2;
        }
        starKey = new StringBuilder()
                .append("yomemory://marker/rating/")
                .append(obj.getRatingValue().getScore())
                .append("/")
                .append(realSize.x).append('x').append(realSize.y)
                .append(forHighlight == null ? "" : '@' +
                        String.valueOf(forHighlight.getForegroundColor()) + '_' +
                        forHighlight.getBackgroundColor())
                .toString();

        final BitmapCache bitmapCache = book.getPageCacheKey();
        final Bitmap existing = bitmapCache.get(starKey);
        // A cached image is returned as it is and the new blank bitmap is dropped.
        if (existing != null) {
            return existing;
        }
        final String savePath = "yomemory://marker/rating/" + "star/" + starSize;
        starBitmap = bitmapCache.get(savePath);

        if (starBitmap == null) {
            final LayerManager manager = book.getRatingConfig().getStore();
            final LayerItemHolder star;
            if (innerOnly) {
                star = manager.findLayerItemByKind(RendererType.INNER,
                        obj.getPlug().getEntity());
            } else {
                star = manager.findLayerItemByKind(this.mode, obj.getPlug().getEntity());
            }
            // With no star layer item or no background image, the blank bitmap is returned
            // uncached.
            if (star == null) {
                return bitmap;
            }
            final String background = star.getView().getBackground();
            if (ObjectUtils.isEmpty(background)) {
                return bitmap;
            }
            starBitmap = ThumbnailUtil.loadBitmap(context, book, background,
                    ((int) starSize), true);
        }
        if (starBitmap == null) {
            return bitmap;
        }
        bitmapCache.put(savePath, starBitmap);

        final Canvas canvas = new Canvas(bitmap);
        if (realSize.x > realSize.y) {
            drawRow(canvas, new RectF(0, 0, realSize.x, realSize.y),
                    obj.getRatingValue().getScore(), forHighlight);
        } else if (realSize.x < realSize.y) {
            drawColumn(canvas, new RectF(0, 0, realSize.x, realSize.y),
                    obj.getRatingValue().getScore(), forHighlight);
        } else {
            // square area: the layout of the stars depends on their count
            final Box box = new Box().setSize(starBitmap.getWidth(),
                    starBitmap.getHeight());
            // Scores other than 1 to 5 draw no stars in a square area, though the blank image is
            // still cached.
            switch (obj.getRatingValue().getScore()) {
                case 1:
                    drawStar(canvas, box.setPosition(
                            (realSize.x - starBitmap.getWidth()) / 2,
                            (realSize.y - starBitmap.getHeight()) / 2).toRect(), forHighlight);
                    break;
                case 2: {
                    drawRow(canvas, new RectF(0, 0, realSize.x, realSize.y),
                            2, forHighlight);
                    break;
                }
                case 3:
                    drawStar(canvas,
                            box.setPosition((realSize.x - starBitmap.getWidth()) / 2, 0).toRect(),
                            forHighlight);
                    drawStar(canvas,
                            box.setPosition(0, realSize.y / 2).toRect(),
                            forHighlight);
                    drawStar(canvas,
                            box.setPosition(realSize.x / 2, realSize.y / 2).toRect(),
                            forHighlight);
                    break;
                case 4:
                    // Four stars are two centred rows of two, in the top and bottom halves.
                    drawRow(canvas, new RectF(0, 0, realSize.x, realSize.y / 2), 2, forHighlight);
                    drawRow(canvas, new RectF(0, realSize.y / 2, realSize.x, realSize.y), 2,
                            forHighlight);
                    break;
                case 5: {
                    drawStar(canvas,
                            box.setPosition((realSize.x - starBitmap.getWidth()) / 2,
                                    (realSize.y - starBitmap.getHeight()) / 2).toRect(),
                            forHighlight);
                    // Score 5 adds four corner stars a third of the width wide, drawn after the
                    // centre one; at 90x90 a 45 px centre star sits at 22.5,22.5 and each corner
                    // star is 30x30.
                    final float subSize = realSize.x / 3;
                    drawStar(canvas, new RectF(0, 0, subSize, subSize), forHighlight);
                    drawStar(canvas,
                            new RectF(realSize.x - subSize, 0, realSize.x, subSize),
                            forHighlight);
                    drawStar(canvas, new RectF(0, realSize.y - subSize, subSize, realSize.y),
                            forHighlight);
                    drawStar(canvas,
                            new RectF(realSize.x - subSize, realSize.y - subSize,
                                    realSize.x, realSize.y),
                            forHighlight);
                    break;
                }
            }
        }
        bitmapCache.put(starKey, bitmap);
        return bitmap;
    }

    private void drawRow(@NonNull final Canvas canvas,
            @NonNull final RectF bound, final int count,
            @Nullable final AttrRendererConfig forHighlight) {
        final float width = starBitmap.getWidth();
        final float height = starBitmap.getHeight();
        // Centres count stars in the bound: with a 200 px width, 40 px stars and a count of 3, the
        // first star starts 40 px in and the row spans 120 px.
        final float left = bound.left + (bound.width() - count * width) / 2;
        final float top = bound.top + (bound.height() - height) / 2;
        final Box box = new Box().setSize(width, height);
        for (int i = 0; i < count; i++) {
            drawStar(canvas, box.setPosition(left + i * width, top)
                    .toRect(), forHighlight);
        }
    }

    private void drawColumn(@NonNull final Canvas canvas,
            @NonNull final RectF bound, final int count,
            @Nullable final AttrRendererConfig forHighlight) {
        final float width = starBitmap.getWidth();
        final float height = starBitmap.getHeight();
        // Offsets come from the bound's size only, ignoring its left and top, so the bound must
        // start at the origin, as the only caller's does.
        final float left = (bound.width() - width) / 2;
        final float top = (bound.height() - count * height) / 2;
        final Box box = new Box().setSize(width, height);
        for (int i = 0; i < count; i++) {
            drawStar(canvas,
                    box.setPosition(left, top + i * height).toRect(),
                    forHighlight);
        }
    }

    private void drawStar(@NonNull final Canvas canvas, @NonNull final RectF bound,
            @Nullable final AttrRendererConfig forHighlight) {
        // A missing highlight or a zero foreground colour draws the star image scaled into the
        // bound.
        if (forHighlight == null || forHighlight.getForegroundColor() == 0) {
            canvas.drawBitmap(starBitmap, null, bound, null);
            return;
        }
        final int fgColor = forHighlight.getForegroundColor();
        final int bgColor = forHighlight.getBackgroundColor();
        // A zero background colour leaves the area unfilled.
        if (bgColor != 0) {
            final Paint paint = new Paint();
            paint.setColor(bgColor);
            canvas.drawRect(bound, paint);
        }
        // In highlight mode the star image is not used: a star path is filled with the foreground
        // colour and outlined 1 wide in its inverted colour.
        final int fgLine = DrawUtils.invertColor(fgColor);
        DrawUtils.drawOutlinedPath(
                DrawUtils.createStarPath(bound), fgColor, fgLine, 1, canvas);
    }

    /**
     * Mutable and reused: the setters return this for chaining, and toRect returns a new RectF, so
     * rects already drawn are unaffected by later moves.
     */
    public static class Box {
        float x;
        float y;
        float width;
        float height;

        Box setPosition(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        Box setSize(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        RectF toRect() {
            return new RectF(x, y, x + width, y + height);
        }
    }
}
