/*
 * Draws map cluster markers for a MarkerList. A list with exactly one marker yields that marker's
 * own icon. Any other list gets a round background bitmap, cached under a fixed key in the book's
 * bitmap cache, with the count text drawn over it through renderMarker and the static 48x48
 * clusterStyle. The keys background and count in clusterStyle must match the keys buildMarker puts
 * into the content map.
 */
package com.melvario.yomemory.common.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.map.layer.cluster.MarkerList;
import com.melvario.yomemory.common.map.layer.marker.BookItemMarker;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;

import java.util.List;

import org.melvario.cache2.BitmapCache;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.ValueType;
import org.melvario.ui.render.AttrRendererConfig;
import org.melvario.ui.render.AttrRendererConfig.AttrType;
import org.melvario.ui.render.PageRendererConfig;
import org.melvario.ui.render.ValuePair;
import org.melvario.util.KeyAliasMap;

public class ClusterRenderer extends MarkerRenderer<MarkerList> {

    /**
     * These statics are built at class load and read resources through YomApp.getApp(), so
     * the app instance must exist before this class is first used.
     */
    private static final PageRendererConfig clusterStyle = createClusterStyle();
    /**
     * getDimension returns pixels; the value is the width of the ring left between the two
     * circles.
     */
    private static final float borderSize = YomApp.getApp()
            .getResources().getDimension(R.dimen.map_cluster_border_size);

    public ClusterRenderer() {
        super(RendererType.MARKER);
    }

    /**
     * Paints a circle in the border colour over the whole square, then an opaque inner circle
     * inset by borderSize on top of it, leaving a ring; with markerSize 48 and borderSize 3 the
     * radii are 24 and 21. The order matters, since the second circle covers the first.
     */
    private static Bitmap createClusterIcon(@NonNull final Context context) {
        final Bitmap bmp = Bitmap.createBitmap((int) markerSize,
                (int) markerSize, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);

        final float centerX = markerSize / 2;
        final float centerY = markerSize / 2;
        final float radius = markerSize / 2;

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.map_cluster_border_color));
        paint.setStrokeWidth(borderSize);
        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setColor(context.getResources().getColor(R.color.colorPrimaryDark));
        paint.setAlpha(0xff);
        canvas.drawCircle(centerX, centerY, radius - borderSize, paint);
        return bmp;
    }

    private static PageRendererConfig createClusterStyle() {
        // Both attribute areas are in the style's 48x48 units; the count text shares the 7..42
        // display rectangle, inset inside the 1..48 background.
        final RectF display = new RectF(7, 7, 42, 42);
        final AttrRendererConfig[] attrs = new AttrRendererConfig[2];
        attrs[0] = new AttrRendererConfig(AttrType.GRAPHICS, "background", "background",
                new RectF(1, 1, 48, 48), 0);
        attrs[1] = new AttrRendererConfig(AttrType.TEXT, "count", "count",
                new RectF(7, 7, 42, 42),
                Color.WHITE, 0);

        return new PageRendererConfig(48, 48, null, display, "count", null, attrs);
    }

    @Override
    @NonNull
    public DrawableDescriptor buildMarker(@NonNull final Context context,
            @Nullable final BookAccessor book,
            @NonNull final MarkerList obj,
            @Nullable final PointF size, @Nullable final AttrRendererConfig pageColor) {
        final List<MarkerLayerItem> markers = obj.getMarkers();
        // True only for exactly one marker; an empty list falls through and draws a cluster
        // reading 0.
        if (markers.size() > 0 && markers.size() <= 1) {
            if (BookItemMarker.class.isInstance(markers.get(0))) {
                final BookItemMarker object = (BookItemMarker) markers.get(0);
                // A book item is resolved through its own book's cache, not the book passed in.
                final BookAccessor itemBook = BookFactory.getBookContext(object.getBook());
                return itemBook.getCache().resolveMarker(context, object);
            }
            return markers.get(0).getIcon();
        }
        final BitmapCache bitmapCache;
        if (book != null) {
            bitmapCache = book.getNormalCacheKey();
        } else {
            bitmapCache = YomApp.createNormalText("YoObject");
        }
        Bitmap clusterBackground = bitmapCache.get("yomemory://icon/cluster/background");
        // Recreated when missing or recycled, so a freed bitmap is not drawn.
        if (clusterBackground == null || clusterBackground.isRecycled()) {
            clusterBackground = createClusterIcon(context);
            bitmapCache.put("yomemory://icon/cluster/background", clusterBackground);
        }

        final int count = markers.size();
        final String countText;
        if (count < 10) {
            countText = String.valueOf(count);
        } else if (count < 100) {
            countText = String.valueOf(count);
        } else {
            countText = "99+";
        }
        final KeyAliasMap<ValuePair> content = new KeyAliasMap<>(false);
        content.put("background", new ValuePair(ValueType.TEXT, "yomemory://icon/cluster/background"));
        content.put("count", new ValuePair(ValueType.TEXT, countText));
        final String markerId = "yomemory://map/marker/cluster/" + countText;

        // No book is passed to renderMarker here, even when one was given.
        return DrawableDescriptor.fromBitmap(super.renderMarker(context, null, clusterStyle,
                obj, content, markerId, size, pageColor));
    }
}
