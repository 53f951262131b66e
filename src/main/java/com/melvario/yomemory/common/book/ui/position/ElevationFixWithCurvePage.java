/*
 * Elevation-correction page that lets the user place control points on the elevation chart, fits
 * Bezier curves through them, and writes the curve's heights into the model's per-point fix
 * values. The toolbar listener drives the flow: edit and cancel toggle the model's editing flag
 * and swap menus, calculate runs calculateCurve, save runs saveEdit on a background thread, and
 * download leaves edit mode and calls startFix. calculateCurve pins the first and last edit points
 * to the track's start and end distances, then walks every track point and asks findSegment for
 * the curve covering its distance. saveEdit writes every fix value to the point source inside one
 * transaction, keyed by each track point's time.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.GpsDataAccess;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackData;

import java.util.ArrayList;
import java.util.List;

import org.melvario.geom.BezierBase;
import org.melvario.geom.BezierUtils;
import org.melvario.geom.Range2D;
import org.melvario.model.Message2;
import org.melvario.model.Pair;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.UiUtil;
import org.melvario.util.ThreadMode2;

public class ElevationFixWithCurvePage extends ElevationFixPage {

    /**
     * One listener instance is reused each time the toolbar menu is set up.
     */
    private MenuItemListener menuListener = new MenuItemListener();

    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return createCurveModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createPresenter();
    }

    @Override
    protected boolean handleBackPress() {
        // Back goes straight to the base handling when there are at most two edit points, or once
        // the first flag is cleared (saveEdit clears it); otherwise a yes/no dialog asks first.
        @NonNull CurveElevationFixModel model = (CurveElevationFixModel) getModel();
        if (model.getEditPoints().size() <= 2 ||
                !model.getFlags().isFirst()) return super.handleBackPress();
        UiUtil.showYesNoDialog(this,
                Message2.ofResId(R.string.ele_fix_exit_confirm_title),
                Message2.ofResId(R.string.ele_fix_exit_confirm_msg),
                createRequestCode(getPageName() + ".back", new ActivityResultCallback.AsyncResultCallback() {
                    @Override
                    public void onActivityResult(int resultCode, @Nullable Intent data) {
                        // Only the positive answer leaves through handleBack; any other result
                        // keeps the page open.
                        if (Activity.RESULT_OK != resultCode) return;
                        handleBack();
                    }
                }));
        // Returning true consumes the press so the base handler does not also close the page while
        // the dialog is showing.
        return true;
    }

    @NonNull
    public CurveElevationFixModel createCurveModel(Uri uri) {
        return new CurveElevationFixModel(uri);
    }

    public ElevationCurvePage createPresenter() {
        return new ElevationCurvePage(this);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.setTitle(R.string.ui_ele_fix);
        toolbar.setOnMenuItemClickListener(menuListener);
        updateTitle();
        return true;
    }

    @Override
    void updateTitle() {
        Toolbar toolbar = getToolbar();
        // The toolbar can be absent, for example before onCreateToolbarMenu has run.
        if (toolbar == null) return;
        @NonNull CurveElevationFixModel model = (CurveElevationFixModel) getModel();
        @Nullable TrackData track = model.getGpsData();
        GpsItem item = track == null ? null : track.getGpsInfo();
        if (item != null) toolbar.setTitle(item.getName());
        else toolbar.setTitle(R.string.ui_ele_fix);
        // The menu is cleared before inflating, so switching modes replaces the previous items
        // instead of adding to them.
        toolbar.getMenu().clear();
        if (model.editing) toolbar.inflateMenu(R.menu.ele_fix_menu_curve);
        else toolbar.inflateMenu(R.menu.ele_fix_menu);
    }

    void calculateCurve() {
        if (getHostActivity() == null) return;
        @NonNull CurveElevationFixModel model = (CurveElevationFixModel) getModel();
        @NonNull List<CurveElevationFixModel.CurvePoint> points = model.getEditPoints();
        int size = points.size();
        // At least three points are required because the first and last are always overwritten
        // with the track ends below, so two points leave no user-placed control point.
        if (size < 3) {
            UiUtil.showToast(R.string.ele_fix_too_less_point);
            return;
        }
        List<Range2D.FloatRange> ranges = new ArrayList<>();
        // The list holds the points' own data objects, so the min assignments below also change
        // the edit points; min carries the distance (chart x) and max the elevation (chart y).
        for (CurveElevationFixModel.CurvePoint point : points) ranges.add(point.data);
        @NonNull final TrackData track = model.getGpsData();
        // Every distance is taken relative to this offset so the chart starts at zero; for example
        // an offset of 120 and a last total distance of 5120 put the last range at 5000.
        float distanceOffset = track.getDistance(0);
        ranges.get(0).min = 0;
        ranges.get(ranges.size() - 1).min = track.getTotalDistance(track.length - 1) - distanceOffset;
        // Any exception from the pixel conversion is ignored, which leaves the endpoints' screen
        // positions unchanged while the curve is still computed from the ranges.
        try {
            PointF startPoint = ((ElevationCurvePage) getControllerView()).converter
                    .getChartPixel(0, ranges.get(0).max);
            PointF endPoint = ((ElevationCurvePage) getControllerView()).converter
                    .getChartPixel(ranges.get(ranges.size() - 1).min, ranges.get(ranges.size() - 1).max);
            points.get(0).setX(startPoint.x);
            points.get(0).setY(startPoint.y);
            points.get(points.size() - 1).setX(endPoint.x);
            points.get(points.size() - 1).setY(endPoint.y);
        } catch (Exception ignore) {}

        List<BezierBase> curves =
                BezierUtils.toBezierCurves(ranges, model.getFactorA(), model.getFactorB());

        // The pair remembers the last matched segment index, so the next search starts there
        // instead of from the first curve.
        Pair<Integer, BezierBase> pair = null;
        for (int i = 0; i < track.length; i++) {
            float d = track.getTotalDistance(i) - distanceOffset;
            pair = findSegment(curves, pair, d);
            // Track points outside every segment keep their previous fix value.
            if (pair == null) continue;
            BezierBase curve = pair.getSecond();
            // The curve parameter is the linear fraction of the segment's x span; for d = 150 on a
            // segment from 100 to 300 it is 0.25, and the y of that curve point becomes the fix
            // for point i.
            model.updateFix(i, BezierUtils.pointOnCurve(curve,
                    (d - curve.getStartX()) / (curve.getEndX() - curve.getStartX())).y);
        }
        notifyChange("curveCalculate");
    }

    @Nullable
    private Pair<Integer, BezierBase>
    findSegment(@NonNull List<BezierBase> curves, @Nullable Pair<Integer, BezierBase> start, double d) {
        // Scans forward from the previous segment index to the end, then wraps around to the
        // segments before it, and returns null when no segment's closed x-range contains d; with
        // start index 2 and d inside segment 0, the first loop checks 2 to n-1 and the second
        // returns index 0.
        int tail, head = start == null ? 0 : start.getFirst();
        for (tail = curves.size(); head < tail; head++) {
            BezierBase curve = curves.get(head);
            // A distance lying on a boundary shared by two segments matches whichever of them the
            // scan reaches first.
            if (d >= curve.getStartX() && d <= curve.getEndX()) return new Pair<>(head, curve);
        }
        if (start == null) return null;
        else tail = start.getFirst();
        for (head = 0; head < tail; head++) {
            BezierBase curve = curves.get(head);
            if (d >= curve.getStartX() && d <= curve.getEndX()) return new Pair<>(head, curve);
        }
        return null;
    }

    private void beginEdit() {
        updateTitle();
        ((CurveElevationFixModel) getModel()).editing = true;
        notifyChange("beginEdit");
    }

    private void endEdit() {
        updateTitle();
        ((CurveElevationFixModel) getModel()).editing = false;
        notifyChange("endEdit");
    }

    private void saveEdit() {
        @NonNull CurveElevationFixModel model = (CurveElevationFixModel) getModel();
        @NonNull double[] data = model.getFixData();
        @NonNull TrackData track = model.getGpsData();
        @NonNull BookContext context = getBook().getBookConfig();
        @NonNull GpsDataAccess access = getPointSource();
        // All altitude updates share one transaction, which is marked successful only after every
        // update returns true; on a failure the early return still runs the finally block, leaves
        // editing set and sends no change notification.
        context.startTransaction();
        try {
            for (int i = 0; i < data.length; i++) {
                // Fix value i is written against the time of track point i, so the fix array and
                // the track must be index-aligned.
                if (!access.updateAltitude(track.getTime(i), data[i])) {
                    UiUtil.showToast(R.string.ele_fix_failed);
                    return;
                }
            }
            // Clearing the first flag also stops later back presses from asking for confirmation.
            model.getFlags().disableFirst();
            UiUtil.showToast(R.string.ele_fix_success);
            context.markTransactionSuccessful();
        } finally {
            context.endTransaction();
        }
        model.editing = false;
        notifyChange("saveEdit");
    }

    @NonNull
    @Override
    public String getPageName() {
        return "ElevationFixWithCurve";
    }

    protected class MenuItemListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            final CurveElevationFixModel model = (CurveElevationFixModel) getModel();
            switch (item.getItemId()) {
                case R.id.menu_download:
                    // Leaving edit mode and clearing the selected point happens before startFix so
                    // the view does not keep showing curve editing state.
                    model.editing = false;
                    model.setSelectPoint(null);
                    startFix();
                    notifyChange("downloadElevation");
                    break;
                case R.id.menu_edit:
                    beginEdit();
                    break;
                case R.id.menu_cancel:
                    endEdit();
                    break;
                case R.id.menu_save:
                    // Saving runs off the main thread; the editing check inside the task skips the
                    // save if editing ended before the task ran.
                    UiUtil.runOnThread(getPageName() + ".onSaveMenuClick", ThreadMode2.ASYNC,
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (!model.editing) return;
                                    saveEdit();
                                }
                            });
                    break;
                case R.id.menu_calculate:
                    calculateCurve();
                    break;
            }
            // Every item, including unknown ids, is reported as handled.
            return true;
        }

    }

}
