/*
 * Canvas helpers for colour inversion, fitted and outlined text, dp/px conversion and a star
 * outline. Scaling uses a screen density read once from the application's resources when the class
 * is first loaded, so the application instance must exist by then.
 */
package org.melvario.geom;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import org.melvario.app.YoApplication;
import org.melvario.number.MathUtils;

public class DrawUtils {
    public static final float density = YoApplication.getInstance().getResources().getDisplayMetrics().density;

    public static int invertColor(int color) {
        // The input alpha is dropped and replaced by full opacity. Each channel becomes max + min
        // minus itself, which swaps the largest and smallest channels. For example, r 200, g 50, b
        // 100 gives k = 250 and the result 50, 200, 150.
        final int r = (color >> 16) & 0xFF;
        final int g = (color >> 8) & 0xFF;
        final int b = (color) & 0xFF;
        int max = MathUtils.max(r, g, b);
        int min = MathUtils.min(r, g, b);
        int k = max + min;
        return 0xFF000000 | ((k - r) << 16) | ((k - g) << 8) | ((k - b));
    }

    public static void drawTextFitted(String text, Canvas canvas, RectF bound, int textColor, int bkColor) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        fitTextSize(bound, text, p);
        if (bkColor != 0) {
            p.setColor(bkColor);
            canvas.drawRect(bound, p);
        }
        p.setColor(textColor);
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetricsInt fm = p.getFontMetricsInt();
        // The baseline is chosen so the font's top..bottom box is centred vertically. A bound of
        // 0..100 with fm.top -40 and fm.bottom 10 gives y = (100 - 10 + 40) / 2 = 65, which places
        // the glyph box at 25..75.
        canvas.drawText(text, bound.centerX(), (bound.bottom + bound.top - fm.bottom - fm.top) / 2, p);
    }

    private static float fitTextSize(@NonNull RectF bound, @NonNull String text, @NonNull Paint paint) {
        float size = bound.right - bound.left;
        float height = bound.bottom - bound.top;
        // The first guess is the height, or the width shared per character if that is smaller. The
        // first loop then grows the size by one until the text reaches the width or the size
        // passes the height. The second loop steps back until both fit, and the size is finally
        // kept at 1 or more.
        float textSize = Math.min(height, size / text.length());
        paint.setTextSize(textSize);
        float width = measureText(paint, text);
        while (width < size && textSize <= height) {
            textSize = textSize + 1;
            paint.setTextSize(textSize);
            width = measureText(paint, text);
        }
        while (width > size || textSize > height) {
            textSize = textSize - 1;
            paint.setTextSize(textSize);
            width = measureText(paint, text);
        }
        if (textSize <= 1) {
            textSize = 1f;
            paint.setTextSize(textSize);
        }
        return textSize;
    }

    private static float measureText(@NonNull Paint paint, @NonNull String text) {
        return paint.measureText(text);
    }

    public static float dpToPx(float dp) {
        return dp * density;
    }

    public static float pxToDp(float px) {
        return px / density;
    }

    public static RectF scaleRect(@NonNull RectF rect) {
        return new RectF(density * rect.left, density * rect.top, density * rect.right, density * rect.bottom);
    }

    public static RectF scaleRect(@NonNull RectF rect, float xRatio, float yRatio) {
        return new RectF(rect.left * xRatio, rect.top * yRatio, rect.right * xRatio, rect.bottom * yRatio);
    }

    public static void drawStrokedText(@NonNull String text, float x, float y, int solidColor, float fontSize, int strokeColor, float strokeWidth, @NonNull Canvas canvas, @NonNull Paint paint) {
        paint.setTextSize(fontSize);
        // The stroke is drawn first and the fill over it, so only the part of the stroke outside
        // the glyphs stays visible. The caller's paint is left in FILL style with solidColor.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawText(text, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(solidColor);
        canvas.drawText(text, x, y, paint);
    }

    public static void drawOutlinedPath(@NonNull Path path, int solidColor, int strokeColor, float strokeWidth, @NonNull Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);

        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(solidColor);
        canvas.drawPath(path, paint);
    }

    public static Path createStarPath(RectF bound) {
        // Angles are measured from the top: x uses the sine and y the negated cosine. bigR puts
        // the outer points at 72° and 288° exactly half the bound's width from the centre, since
        // sin 72° = cos 18°. smallR is the regular star's inner radius, R·sin 18°/sin 126°,
        // enlarged by 1.2.
        final float bigR = bound.width() / 2 / MathUtils.cosDegrees(18);
        final float smallR = 1.2f * bigR * MathUtils.sinDegrees(18) / MathUtils.sinDegrees(126);
        final float adjust = (bound.width() - (bound.width() * MathUtils.cosDegrees(18))) / 2;
        float centerX = bound.centerX();
        float centerY = bound.centerY() + adjust;
        Path path = new Path();
        path.moveTo(bigR * MathUtils.sinDegrees(0) + centerX, bigR * MathUtils.cosDegrees(0 - 180) + centerY);
        for (int i = 0; i < 5; i++) {
            // Ten vertices alternate between outer points at multiples of 72° and inner points 36°
            // between them. The first lineTo repeats the moveTo point.
            path.lineTo(bigR * MathUtils.sinDegrees(i * 72) + centerX, bigR * MathUtils.cosDegrees(i * 72 - 180) + centerY);
            path.lineTo(smallR * MathUtils.sinDegrees(36 + i * 72) + centerX, smallR * MathUtils.cosDegrees(36 + i * 72 - 180) + centerY);
        }
        path.close();
        return path;
    }
}
