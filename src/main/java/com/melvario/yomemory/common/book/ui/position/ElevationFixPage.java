/*
 * Corrects the stored altitudes of a route or track by querying an elevation web service through
 * Volley. loadData reads the points for the model's time period. startFix then creates an
 * ElevationFixTask that walks the model's begin-to-end index range in batches of up to 256 sample
 * points spaced about 50 m apart. For each response, the sampled elevations and linear
 * interpolations for the points between them go to the model and to storage inside one book
 * transaction, and the next batch is requested. The model's current index shows progress and is
 * set to -1 when a fix ends or stopFix cancels it.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.GpsDataAccess;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.RouteDataTableManager;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;
import org.melvario.g.time.TimeSpan;
import org.melvario.location.GeoMath;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ThreadMode2;

public abstract class ElevationFixPage<M extends ElevationFixModel, V extends FragmentView<M>> extends
        BookDependentPage<M, V> implements Marker2 {

    /**
     * Created on the first startFix and kept for later fixes; stopFix and onDestroy stop it.
     */
    private RequestQueue requestQueue;

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * The running task, or null when idle. startFix returns early while it is set, and stopFix or
     * finishFix clears it.
     */
    private ElevationFixTask fixTask = null;

    /**
     * Metres between two points whose elevations are requested; the points between them are
     * interpolated.
     */
    private static final double SAMPLE_DISTANCE = 50;

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.getMenu().clear();
        updateTitle();
        return true;
    }

    void updateTitle() {
        final Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        // Uses the loaded data's item name, or a generic string when it has none.
        final GpsItem gpsItem = getControllerModel().getGpsData().getGpsInfo();
        if (gpsItem != null) {
            toolbar.setTitle(gpsItem.getName());
        } else {
            toolbar.setTitle(R.string.ui_ele_fix);
        }
    }

    /**
     * Reads the points to fix into the model and sets its load state; notifyChange runs in every
     * case so the view updates.
     */
    @Override
    protected void loadData() {
        final M model = getControllerModel();
        // getPointSource returns null for types other than route and track, which ends as
        // LOAD_FAILED_LOCAL.
        final GpsDataAccess gpsOp = getPointSource();
        if (gpsOp == null) {
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        } else {
            final TimeSpan timePeriod = model.getTimePeriod();
            final TrackData gpsData = gpsOp.buildTrack(false, 0f,
                    timePeriod.getMin(), timePeriod.getMax());
            // A zero-length result marks the model EMPTY and leaves its GPS data unchanged.
            if (gpsData.length > 0) {
                model.setGpsData(gpsData);
                model.setStatus(Model.LoadState.NORMAL);
            } else {
                model.setStatus(Model.LoadState.EMPTY);
            }
        }
        notifyChange("loadData");
    }

    /**
     * Starts fixing the model's range from its first point, one batch a request. Does nothing
     * while a fix runs or without a host activity.
     */
    void startFix() {
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        final ElevationFixTask task;
        lock.writeLock().lock();
        try {
            // A second call while a task is set returns here and leaves the running fix alone.
            if (fixTask != null) {
                return;
            }
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(activity);
            } else {
                // stopFix stops the queue, so a later fix starts it again.
                requestQueue.start();
            }
            final M model = getControllerModel();
            task = new ElevationFixTask();
            task.pageRef = new WeakReference<ElevationFixPage>(this);
            task.indexes = new ArrayList<>();
            task.startIndex = model.getBeginIndex();
            // Both the model's end index and the task's are inclusive.
            task.endIndex = model.getEndIndex();
            task.sampleDistance = SAMPLE_DISTANCE;
            fixTask = task;
        } finally {
            lock.writeLock().unlock();
        }
        task.startFix();
        notifyChange("startFix");
    }

    void stopFix() {
        lock.writeLock().lock();
        try {
            if (requestQueue != null) {
                requestQueue.stop();
            }
            if (fixTask != null) {
                // cancelled is read in requestElevation and finishFix, so the task stops at its
                // next batch request and leaves the current index and the next fix alone.
                fixTask.cancelled = true;
                fixTask = null;
            }
            // Resets the progress index to -1, the same value finishFix sets when a fix ends.
            getControllerModel().setCurrent(-1);
        } finally {
            lock.writeLock().unlock();
        }
        notifyChange("stopFix");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queue exists only after the first fix; its dispatcher threads end with the page.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    // Picks the data access matching the object type; null for other types.
    protected GpsDataAccess getPointSource() {
        final ObjectType type = getControllerModel().getGpsObjType();
        final BookAccessor book = getBook();
        return ObjectType.ROUTE == type ? book.getBookConfig().getTable(RouteDataTableManager.class)
                : ObjectType.TRACK == type ? book.getBookConfig().getTable(TrackDataTableManager.class) : null;
    }

    void onStop2() {

    }

    /**
     * Runs one fix as a chain of batches. startFix selects indexes, requestElevation sends them,
     * and onResponse applies the results and calls startFix again, until the range is done, a
     * failure ends it or it is cancelled. The task is its own Volley success and error listener.
     */
    private static class ElevationFixTask implements Response.ErrorListener, Response.Listener<JSONObject> {

        /**
         * Held weakly: once the page is collected, each callback stops without touching the model.
         */
        WeakReference<ElevationFixPage> pageRef;

        /**
         * Indexes of the current batch in ascending order. The first entry is the batch start, and
         * there are at most 256 entries.
         */
        ArrayList<Integer> indexes;

        int startIndex;

        int endIndex;

        private double sampleDistance;

        /**
         * Consecutive failed attempts for the current batch; any non-null response resets it.
         */
        int retryCount;

        volatile boolean cancelled;

        @Override
        public void onResponse(JSONObject response) {
            final ElevationFixPage page = pageRef.get();
            if (page == null) {
                return;
            }
            // A null body counts as a failed attempt and resends the same batch.
            if (response == null) {
                LogUtil.error(page.getPageName(), "query elevation failed, no response object", null);
                retry();
                return;
            }
            retryCount = 0;
            final Gson gson = new Gson();
            try {
                final ElevationResponse result = gson.fromJson(response.toString(),
                        ElevationResponse.class);
                // Any status other than OK ends the whole fix as failed, with no retry.
                if (ElevationResponse.ElevationStatus.OK != result.status) {
                    LogUtil.error(page.getPageName(), "google response failed: status=" +
                            result.status + ", message=" + result.error_message,
                            null);
                    finishFix(false);
                    return;
                }
                applyResults(page, result.getResults());
            } catch (Exception e) {
                LogUtil.error(page.getPageName(), "process elevation response failed", e);
                finishFix(false);
            }
            // This runs after success and failure alike, so the view refreshes with the new fix
            // data or the reset progress.
            page.notifyChange("onResponse");
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            retry();
        }

        void startFix() {
            // Each batch starts right after the previous batch's last index, so no gap between
            // batches needs interpolating. For example, a batch ending at 10 with endIndex 10
            // makes next 11; selectIndexes leaves the list empty, and the fix finishes as a
            // success.
            final int next = indexes.size() > 0 ? indexes.get(indexes.size() - 1) + 1 :
                    startIndex;
            selectIndexes(next);
            if (indexes.isEmpty()) {
                finishFix(true);
                return;
            }
            requestElevation();
        }

        /**
         * Fills indexes with startIndex and then with points picked by summing getDistance values
         * until sampleDistance or endIndex is reached, stopping at endIndex or at 256 entries.
         * Example with every distance 20, start 0 and end 10: points 1 to 3 sum 60 and 4 is
         * picked; the outer increment moves to 5, and 5 to 7 give 8; from 9 the inner loop stops
         * at the end, 10. The batch is 0, 4, 8, 10.
         */
        private boolean selectIndexes(int startIndex) {
            final ElevationFixPage page = pageRef.get();
            if (page == null) {
                return false;
            }
            indexes.clear();
            // An empty list here is what tells startFix that the range is done.
            if (startIndex > endIndex) {
                return false;
            }
            indexes.add(startIndex);
            if (startIndex == this.endIndex) {
                return true;
            }
            final TrackData gpsData = ((ElevationFixModel) page.getControllerModel()).getGpsData();
            int index;
            double dist;
            for (index = startIndex + 1; index <= endIndex && indexes.size() < 256; index++) {
                // skip points until the sample distance is covered
                for (dist = 0; dist < sampleDistance && index < endIndex; index++) {
                    dist += (index <= 0 ? 0 : gpsData.getDistance(index));
                }
                indexes.add(index);
            }
            return !indexes.isEmpty();
        }

        /**
         * Sends the current batch after setting the model's current index to the batch's last
         * point. retry also calls this to resend the same batch.
         */
        void requestElevation() {
            final ElevationFixPage page = pageRef.get();
            // A collected page or a cancelled task stops the chain; finishFix itself does nothing
            // in either case.
            if (page == null || cancelled) {
                finishFix(false);
                return;
            }
            ((ElevationFixModel) page.getControllerModel()).setCurrent(
                    indexes.get(indexes.size() - 1));
            final UrlBuilder requestBuilder = ElevationResponse.serviceUrl();
            requestBuilder.setPath("maps/api/elevation/json");
            requestBuilder.addParam("locations", buildLocations(page));
            final String requestURL = requestBuilder.toUri().toString();

            final JsonObjectRequest request =
                    new JsonObjectRequest(
                            requestURL, null, this, this);
            // Both callbacks come back to this task: onResponse on success, onErrorResponse on
            // failure.
            page.requestQueue.add(request);
        }

        /**
         * Joins the batch's points as latitude,longitude with '|' between pairs and none after the
         * last, so three points give a,b|c,d|e,f. The indexes list must not be empty.
         */
        protected String buildLocations(@NonNull ElevationFixPage<?, ?> page) {
            final ElevationFixModel model = (ElevationFixModel) page.getControllerModel();
            final StringBuilder b = new StringBuilder();
            final TrackData gpsData = model.getGpsData();
            for (int i = 0, l = indexes.size() - 1; i < l; i++) {
                b.append(GeoMath.format(gpsData.getLatitude(indexes.get(i))))
                        .append(',').append(GeoMath.format(gpsData.getLongitude(indexes.get(i))))
                        .append('|');
            }
            b.append(GeoMath.format(gpsData.getLatitude(indexes.get(indexes.size() - 1))))
                    .append(',').append(GeoMath.format(gpsData.getLongitude(indexes.get(indexes
                            .size() - 1))));
            return b.toString();
        }

        void retry() {
            retryCount++;
            // Because the check follows the increment, a batch is sent at most four times in a row
            // without a non-null response: once, then three retries 3000 ms apart.
            if (retryCount > 3) {
                finishFix(false);
                return;
            }
            // Volley calls back on the main thread, so the 3000 ms wait runs on a thread of its own;
            // the same batch is then resent on the main thread.
            UiUtil.runOnThreadDelayed("ElevationFix.retry", ThreadMode2.MAIN, 3000, new Runnable() {
                @Override
                public void run() {
                    requestElevation();
                }
            });
        }

        /**
         * Resets the progress index, reports the outcome in a toast, refreshes the view and clears
         * page.fixTask so startFix can run again. It does nothing for a cancelled task or a
         * collected page, because stopFix has already reset that state.
         */
        void finishFix(boolean success) {
            final ElevationFixPage page = pageRef.get();
            if (page == null || cancelled) {
                return;
            }
            ((ElevationFixModel) page.getControllerModel()).setCurrent(-1);
            if (success) {
                UiUtil.showToast(R.string.ele_fix_success);
            } else {
                UiUtil.showToast(R.string.ele_fix_failed);
            }
            page.notifyChange("endFix");
            page.fixTask = null;
        }

        /**
         * Linearly fills the points strictly between prev and next from their fixed elevations and
         * saves each one through the point source, keyed by the point's time. Example: prev 4 at
         * 100 m and next 8 at 120 m give diff 20, count 4 and interval 5, so points 5, 6 and 7 get
         * 105, 110 and 115. It returns true when there is nothing to fill.
         */
        private boolean fixMiddle(@NonNull final ElevationFixPage<?, ?> page,
                                  final int prev, final int next) {
            if (next <= prev) {
                return true;
            }
            final ElevationFixModel model = (ElevationFixModel) page.getControllerModel();
            final double[] fixData = model.getFixData();
            final TrackData gpsData = model.getGpsData();
            final GpsDataAccess gpsOp = page.getPointSource();
            try {
                final double diff = fixData[next] - fixData[prev];
                final int count = next - prev;
                final double interval = diff / count;
                for (int i = 1; i < count; i++) {
                    final int idx = i + prev;
                    model.updateFix(idx, fixData[prev] + i * interval);
                    if (!(gpsOp.updateAltitude(gpsData.getTime(idx), fixData[idx]))) {
                        throw new RuntimeException("save fix altitude failed");
                    }
                }
                return true;
            } catch (Exception e) {
                LogUtil.error(page.getPageName() + ".fixMiddle", "fix middle failed, from=" + prev
                        + ", to=" + next, e);
                return false;
            }
        }

        /**
         * Result i is written to indexes[i], so the results must come back in the order the
         * locations were sent.
         */
        void applyResults(@NonNull final ElevationFixPage<?, ?> page,
                          @NonNull final ElevationResponse.ElevationResult[] results) {
            final ElevationFixModel model = (ElevationFixModel) page.getControllerModel();
            final GpsDataAccess gpsOp = page.getPointSource();
            final TrackData gpsData = model.getGpsData();
            final double[] fixData = model.getFixData();
            final BookContext context = page.getBook().getBookConfig();
            // All altitude writes of a batch share one transaction. It is marked successful only
            // when every write succeeds; an early return or an exception reaches endTransaction
            // unmarked.
            context.startTransaction();
            try {
                for (int i = 0, count = results.length; i < count; i++) {
                    final int idx = indexes.get(i);
                    model.updateFix(idx, results[i].elevation);
                    if (!(gpsOp
                            .updateAltitude(gpsData.getTime(idx), fixData[idx])
                    )) {
                        throw new RuntimeException("save fix altitude failed");
                    }
                    // Stops at the last result or the batch's last index, since there is no
                    // following sample to interpolate toward.
                    if (i >= (results.length - 1) || idx >= indexes.get(indexes.size() - 1)) {
                        break;
                    }
                    // fix middle
                    final int idxNext = indexes.get(i + 1);
                    // Adjacent indexes need no filling. idxNext is stored by the next iteration.
                    if ((idxNext - idx) > 1) {
                        model.updateFix(idxNext, results[i + 1].elevation);
                        if (!fixMiddle(page, idx, idxNext)) {
                            finishFix(false);
                            return;
                        }
                    }
                }
                context.markTransactionSuccessful();
            } catch (Exception e) {
                finishFix(false);
                LogUtil.error(page.getPageName() + ".fixByResult", "fix By Result failed", e);
                return;
            } finally {
                context.endTransaction();
            }
            // Each successful batch goes straight on to selecting and requesting the next one.
            startFix();
        }
    }
}
