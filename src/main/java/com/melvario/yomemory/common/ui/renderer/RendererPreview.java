/*
 * A custom view that shows what a renderer draws for a sample object. Each draw call records into
 * a Picture, and onDraw only replays that recording. The constructors record a placeholder image.
 * drawPreview needs setRenderData first, and optionally setAttrIndex; it records the renderer's
 * cached bitmap and, when the index selects an attribute config, overlays that attribute's bound
 * with a translucent tiled mask, a border and coordinate labels. The size comes from
 * onSizeChanged, so recordings made before layout use zero width and height.
 */
package com.melvario.yomemory.common.ui.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.marker.CachedRenderer;

import java.io.File;

import org.melvario.cache2.BitmapCache;
import org.melvario.geom.DrawUtils;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableFactory;
import org.melvario.model.MutableObject;
import org.melvario.ui.render.AttrRendererConfig;
import org.melvario.ui.render.PageRendererConfig;

/**
 * Renderer preview image
 *
 */
public class RendererPreview extends View {

    /**
     * Read once when the class loads, through the app singleton; scaledImageSize is the same size
     * in dp and serves both as the preview center and as the target size when scaling page
     * coordinates.
     */
    private static final float imageSize = YomApp.getApp().getResources()
            .getDimension(R.dimen.renderer_preview_image_size);
    private static final float scaledImageSize = DrawUtils.pxToDp(imageSize);

    /**
     * Key under which the mask tile bitmap is cached in the book's page cache, so it is decoded
     * only once per cache.
     */
    private static String bgTileKey = "RENDERER_PREVIEW_AREA_BG_TILE";

    private final Paint paint = new Paint();
    private int viewWidth;
    private int viewHeight;

    private MutableObject.MutableObjectHolder object = null;
    private LayerItemHolder layerConfig;
    private int attrIndex;

    /**
     * Holds the latest recording. The draw methods do not invalidate the view, so a new recording
     * only appears on the next redraw.
     */
    private Picture picture = new Picture();

    public RendererPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Recorded during construction, when viewWidth and viewHeight are still 0.
        drawMissingImage();
    }

    public RendererPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        drawMissingImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The stored size is used only by the next recording; nothing is re-recorded here.
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPicture(picture);
    }

    /**
     * Must be called before drawPreview, which reads layerConfig.getView().
     */
    void setRenderData(@NonNull LayerItemHolder layerConfig, @NonNull MutableObject.MutableObjectHolder object) {
        this.layerConfig = layerConfig;
        this.object = object;
    }

    void setAttrIndex(int attrIndex) {
        this.attrIndex = attrIndex;
    }

    private void drawMissingImage() {
        Canvas canvas = picture.beginRecording(viewWidth, viewHeight);
        final Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.app_missing);
        canvas.drawBitmap(image, 0, 0, paint);
        image.recycle();
        picture.endRecording();
    }

    void drawPreview(boolean keepCache, @NonNull BookAccessor bookAccess) {
        Canvas canvas = picture.beginRecording(viewWidth, viewHeight);
        Bitmap image = renderBitmap(keepCache, bookAccess);
        // The overlay is drawn only for a valid index. With three attribute configs, indices 0 to
        // 2 qualify, and the default of 0 selects the first one.
        if (0 <= attrIndex && attrIndex < layerConfig.getView().getAttrRendererConfigs().size()) {
            Bitmap drawnImage = drawBounds(bookAccess, image);
            // drawBounds returns a new bitmap, so the rendered source is recycled and replaced
            // with it.
            if (drawnImage != image) {
                if (!image.isRecycled()) {
                    image.recycle();
                }
                image = drawnImage;
            }
        }
        canvas.drawBitmap(image, 0, 0, paint);
        image.recycle();
        picture.endRecording();
    }

    private Bitmap renderBitmap(boolean keepCache, @NonNull BookAccessor bookAccess) {
        final Context context = getContext();
        // Without a layer config the app_missing resource is shown instead.
        if (null == layerConfig) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.app_missing);
        }

        PageRendererConfig pageConfig = layerConfig.getView();
        CachedRenderer<MutableObject.MutableObjectHolder> itemRenderer = new CachedRenderer<>(layerConfig.getLayerSource(), pageConfig);

        PointF center = new PointF(scaledImageSize, scaledImageSize);

        // When keepCache is false, cached renders of this object at the pixel size are cleared
        // before the cache path is looked up.
        if (!keepCache) {
            itemRenderer.clearCacheForSize(bookAccess, object, (int) imageSize);
        }

        String cacheFile = itemRenderer.cacheFilePath(context, bookAccess, object, center);

        // Loads the cached file, falling back to the app_missing drawable.
        return DrawableFactory.loadBitmap(context, DrawableDescriptor.fromFile(new File(cacheFile)), R.drawable.app_missing);
    }

    private Bitmap drawBounds(@NonNull BookAccessor bookAccess, @NonNull Bitmap bitmap) {
        final Context context = getContext();
        final PageRendererConfig pageConfig = layerConfig.getView();

        // re-calculate the bound
        AttrRendererConfig attrConfig = pageConfig.getAttrRendererConfigs().get(attrIndex);
        // The unexpanded bound is kept for the labels; the drawn rectangle is grown by 1 on the
        // left and top.
        final RectF originalBound = new RectF(attrConfig.getBound());
        final RectF expandedBound = new RectF(originalBound);
        expandedBound.left -= 1;
        expandedBound.top -= 1;

        // Maps page coordinates to preview dp. For example, with a page width of 200 and a
        // scaledImageSize of 100, scaleX is 0.5, so a left edge of 40, expanded to 39, maps to
        // 19.5.
        final float scaleX = scaledImageSize / pageConfig.getWidth();
        final float scaleY = scaledImageSize / pageConfig.getHeight();
        RectF bound = DrawUtils.scaleRect(expandedBound, scaleX, scaleY);

        // The source is copied into a new ARGB_8888 bitmap of the same size, which is the canvas
        // the overlay is drawn on.
        final Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        Paint p = new Paint();
        p.setAntiAlias(true);

        // draw mask
        BitmapCache pageCache = bookAccess.getPageCacheKey();
        Bitmap tileImage = pageCache.get(bgTileKey);
        if (null == tileImage) {
            tileImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_gray_web);
            pageCache.put(bgTileKey, tileImage);
        }
        p.setShader(new BitmapShader(tileImage, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // An alpha of 47 out of 255 keeps the tiled mask faint, so the render stays visible
        // beneath it.
        p.setAlpha(47);
        canvas.drawRect(DrawUtils.scaleRect(bound), p);

        // draw border
        float borderSize = context.getResources().getDimension(R.dimen.renderer_preview_border_size);
        p.setShader(null);
        p.setColor(context.getResources().getColor(R.color.color_318_gray_dark));
        p.setStrokeWidth(borderSize);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRect(DrawUtils.scaleRect(bound), p);
        // Alpha is reset to fully opaque after the border, before any text is drawn.
        p.setAlpha(0xff);

        // draw texts
        float textSize = context.getResources().getDimension(R.dimen.renderer_preview_border_font_size);
        float centerX = DrawUtils.dpToPx(bound.left + (bound.right - bound.left) / 2.0f);
        // centerY is pushed down by half the text size, so a label drawn at this baseline sits
        // roughly centered on the bound's middle.
        final float centerY = textSize / 2f + DrawUtils.dpToPx(bound.top + (bound.bottom - bound.top) / 2.0f);
        DrawUtils.drawStrokedText(String.valueOf((int) originalBound.left), DrawUtils.dpToPx(bound.left), centerY,
                Color.WHITE, textSize, Color.BLACK, borderSize, canvas, p);
        String rightStr = String.valueOf((int) originalBound.right);
        // The right label is shifted left by its measured width, so it ends at the bound's right
        // edge.
        DrawUtils.drawStrokedText(rightStr, DrawUtils.dpToPx(bound.right) - p.measureText(rightStr), centerY,
                Color.WHITE, textSize, Color.BLACK, borderSize, canvas, p);
        String topText = String.valueOf((int) originalBound.top);
        // The top label's baseline sits one text height below the top edge, while the bottom
        // label's baseline is the bottom edge itself.
        float topY = textSize + DrawUtils.dpToPx(bound.top);
        DrawUtils.drawStrokedText(topText, centerX - p.measureText(topText) / 2, topY, Color.WHITE, textSize,
                Color.BLACK, borderSize, canvas, p);
        String bottomText = String.valueOf((int) originalBound.bottom);
        float bottomY = DrawUtils.dpToPx(bound.bottom);
        DrawUtils.drawStrokedText(bottomText, centerX - p.measureText(bottomText) / 2, bottomY, Color.WHITE,
                textSize, Color.BLACK, borderSize, canvas, p);

        // Width and height are shown plus one, counting both edges: with left 10 and right 29, the
        // width is 19 and the label shows 20.
        String centerStr = context.getString(R.string.renderer_preview_bound_size_format,
                                             (originalBound.width() + 1), (originalBound.height() + 1));
        DrawUtils.drawStrokedText(centerStr, centerX - p.measureText(centerStr) / 2, centerY, Color.WHITE, textSize,
                Color.BLACK, borderSize, canvas, p);
        return result;
    }

}
