/*
 * Draws a smooth curve through a list of points and lets the user drag the points with a finger.
 * setAllPoint stores the points and recordCurve turns the segments from BezierUtils.toBezierCurves
 * into a Picture, together with a square per point and, optionally, control handles. onDraw
 * replays that Picture and then draws the live selection square on top. A touch down selects a
 * point, a move shifts it, tells the Listener and re-records the Picture, and an up or cancel
 * clears the selection. The Picture is recorded at the size stored by onSizeChanged.
 */
package org.melvario.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.melvario.geom.BezierBase;
import org.melvario.geom.BezierUtils;
import org.melvario.geom.Range2D;

public class BezierCurveView extends View {

    private final Paint curvePaint = new Paint();
    private final Paint pointPaint = new Paint();
    private final Paint selectPaint = new Paint();

    /**
     * A mutable screen point that carries a non-null payload. As a Range2D it reports x as its
     * minimum and y as its maximum.
     */
    public static class Point2<T> implements Range2D {
        private float x;
        public float y;
        @NonNull
        public final T data;

        public Float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public Float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        @Override
        public Number getMin() {
            return getX();
        }

        @Override
        public Number getMax() {
            return getY();
        }

        public Point2(float x, float y, @NonNull T data) {
            this.x = x;
            this.y = y;
            this.data = data;
        }
    }

    /**
     * Points in the order given to setAllPoint. Hit-testing checks them in this order, so when
     * squares overlap the first matching point wins.
     */
    @NonNull
    private final List<Point2> points = new ArrayList<>();

    /**
     * The point being dragged and highlighted. It may be one supplied by Listener.findPointAt that
     * is not in points.
     */
    @Nullable
    private Point2 movingPoint = null;

    /**
     * Cached drawing of the curve, its handles and the point squares, so onDraw does not rebuild
     * the path on every frame.
     */
    private Picture picture = new Picture();

    private Listener listener = null;

    private int width, height;

    /**
     * Both factors are read only when the Picture is next recorded; setting one does not re-record
     * the curve by itself.
     */
    private float factorA = 0.1f;
    private float factorB = 0.1f;
    private boolean drawCtrl;

    public BezierCurveView(Context context) {
        super(context);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setAntiAlias(true);
        drawCtrl = false;
    }

    public BezierCurveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setAntiAlias(true);
        drawCtrl = false;
    }

    public BezierCurveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setAntiAlias(true);
        drawCtrl = false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BezierCurveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setAntiAlias(true);
        drawCtrl = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        width = w;
        height = h;
        refreshCurve();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPicture(picture);
        drawSelection(canvas);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every action keeps the gesture's later MOVE and UP events coming to
        // this view. getX() without an index reads the first pointer, so a second finger going
        // down re-runs selection at the first finger's position.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                selectPoint(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                movingPoint = null;
                break;
            case MotionEvent.ACTION_MOVE:
                dragPoint(event.getX(), event.getY());
                break;
            default:
        }
        return true;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setFactorA(float factorA) {
        this.factorA = factorA;
    }

    public void setFactorB(float factorB) {
        this.factorB = factorB;
    }

    /**
     * Like the factors, this takes effect at the next recording.
     */
    public void setDrawCtrl(boolean drawCtrl) {
        this.drawCtrl = drawCtrl;
    }

    public Paint getCurvePaint() {
        return curvePaint;
    }

    public Paint getPointPaint() {
        return pointPaint;
    }

    public Paint getSelectPaint() {
        return selectPaint;
    }

    @SuppressWarnings("unchecked")
    public <P extends Point2> void setAllPoint(@NonNull List<P> data) {
        points.clear();
        points.addAll(data);
        updateCurve(data);
    }

    @Nullable
    public Point2 getMovingPoint() {
        return movingPoint;
    }

    /**
     * Only the selection square depends on this, so the Picture is not re-recorded.
     */
    public void setMovingPoint(@Nullable Point2 movingPoint) {
        this.movingPoint = movingPoint;
        postInvalidate();
    }

    /**
     * The hit box is a square reaching twice pointPaint's stroke width each way. For example, a
     * stroke width of 5 gives ext 10, so a point at (100, 100) is hit by touches with x and y from
     * 90 to 110. When no stored point matches, the Listener may supply one, but onPointSelected is
     * not called for it.
     */
    private boolean selectPoint(float x, float y) {
        float ext = pointPaint.getStrokeWidth() * 2;
        movingPoint = null;
        for (Point2 p : points) {
            // 默认点选测试为矩形点选框
            if (x < p.getX() - ext || x > p.getX() + ext
                    || y < p.getY() - ext || y > p.getY() + ext)
                continue;
            movingPoint = p;
            break;
        }
        if (movingPoint == null) {
            if (listener != null) {
                movingPoint = listener.findPointAt(x, y);
                postInvalidate();
            }
            return false;
        } else {
            if (listener != null) {
                listener.onPointSelected(movingPoint);
            }
            postInvalidate();
            return true;
        }
    }

    /**
     * Puts the point exactly under the finger, with no offset kept from where the touch landed. It
     * reports the old and new coordinates and then re-records the whole Picture.
     */
    private void dragPoint(float x, float y) {
        if (movingPoint == null) return;
        float ox = movingPoint.x, oy = movingPoint.y;
        movingPoint.x = x;
        movingPoint.y = y;
        if (listener != null) {
            listener.onPointMoved(movingPoint, ox, oy, x, y);
        }
        refreshCurve();
    }

    private void refreshCurve() {
        updateCurve(points);
    }

    /**
     * Fewer than two points can form no segment, so recording and invalidation are skipped.
     */
    private <P extends Point2> void updateCurve(@NonNull List<P> data) {
        if (data.size() < 2) return;
        recordCurve(data);
        invalidate();
    }

    /**
     * Builds one Path from the segments. Placeholders add straight lines, seeds add quadratic
     * curves with one control, and Bezier segments add cubics with two controls. Handles use a
     * black paint half as wide as the point squares' stroke.
     */
    private <P extends Point2> void recordCurve(@NonNull List<P> data) {
        List<BezierBase> bc = BezierUtils.toBezierCurves(data, factorA, factorB);
        // Returning before beginRecording leaves the earlier Picture in place.
        if (bc.isEmpty()) return;
        Canvas canvas = picture.beginRecording(width, height);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(pointPaint.getStrokeWidth() / 2);
        Path path = new Path();
        // The path starts at the first segment's start. Each later segment continues from the
        // current pen position, so only its end and controls are read.
        path.moveTo(bc.get(0).start.x, bc.get(0).start.y);
        for (BezierBase _bc : bc) {
            if (BezierBase.BezierPlaceholder.class.isInstance(_bc)) {
                path.lineTo(_bc.end.x, _bc.end.y);
                continue;
            }
            if (BezierBase.BezierSeed.class.isInstance(_bc)) {
                BezierBase.BezierSeed c = (BezierBase.BezierSeed) _bc;
                path.quadTo(c.control.x, c.control.y, _bc.end.x, _bc.end.y);
                if (!drawCtrl) continue;
                // A seed's handle is a line from its single control to the segment end, plus a
                // square on the control.
                canvas.drawLine(c.control.x, c.control.y, _bc.end.x, _bc.end.y, paint);
                float ext = pointPaint.getStrokeWidth() * 2;
                canvas.drawRect(c.control.x - ext, c.control.y - ext
                        , c.control.x + ext, c.control.y + ext, paint);
                continue;
            }
            if (BezierBase.Bezier.class.isInstance(_bc)) {
                BezierBase.Bezier c = (BezierBase.Bezier) _bc;
                path.cubicTo(c.startControl.x, c.startControl.y, c.endControl.x, c.endControl.y, _bc.end.x, _bc.end.y);
                if (!drawCtrl) continue;
                // Each cubic control is joined to the endpoint on its own side.
                canvas.drawLine(c.startControl.x, c.startControl.y, _bc.start.x, _bc.start.y, paint);
                canvas.drawLine(c.endControl.x, c.endControl.y, _bc.end.x, _bc.end.y, paint);
                float ext = pointPaint.getStrokeWidth() * 2;
                canvas.drawRect(c.startControl.x - ext, c.startControl.y - ext
                        , c.startControl.x + ext, c.startControl.y + ext, paint);
                canvas.drawRect(c.endControl.x - ext, c.endControl.y - ext
                        , c.endControl.x + ext, c.endControl.y + ext, paint);
            }
        }
        // The path and point squares are recorded after the handles, so they are drawn over them.
        canvas.drawPath(path, curvePaint);
        drawPoints(canvas);
        picture.endRecording();
    }

    /**
     * Drawn live on each onDraw rather than recorded, so changing the selection needs only an
     * invalidate. Its size comes from selectPaint.
     */
    private void drawSelection(Canvas canvas) {
        if (movingPoint == null) return;
        float ext = selectPaint.getStrokeWidth() * 2;
        canvas.drawRect(movingPoint.x - ext, movingPoint.y - ext
                , movingPoint.x + ext, movingPoint.y + ext, selectPaint);
    }

    private void drawPoints(Canvas canvas) {
        float ext = pointPaint.getStrokeWidth() * 2;
        for (Point2 p : points) {
            canvas.drawRect(p.x - ext, p.y - ext, p.x + ext, p.y + ext, pointPaint);
        }
    }

    /**
     * Callbacks made from onTouchEvent: a fallback hit-test, selection of a stored point, and each
     * drag step.
     */
    public interface Listener {

        @Nullable
        Point2 findPointAt(float x, float y);

        void onPointSelected(Point2 point);

        /**
         * ox and oy are the coordinates before this move event; nx and ny are the new ones,
         * already stored in point.
         */
        void onPointMoved(Point2 point, float ox, float oy, float nx, float ny);
    }
}
