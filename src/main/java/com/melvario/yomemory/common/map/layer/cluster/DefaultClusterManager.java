/*
 * Reclusters map markers in the background whenever the map reports a position and an earlier
 * cluster request exists. shouldCluster(ClusterInput) stores the request as pendingRequest,
 * cancels the running ClusterTask and starts a new one; map status events later write their
 * position into that same request and call shouldCluster again. The task runs GridClusterAlgorithm
 * over the request's items with the fragment's projection and turns the groups into map items.
 * Back on the main thread, applyResult sorts old and new items into keep, remove and add lists,
 * updates overlays through the request's projection, and stores keep plus add as the current
 * items. The inherited write lock guards task replacement and overlay updates.
 */
package com.melvario.yomemory.common.map.layer.cluster;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.ClusterPresenter;
import com.melvario.yomemory.common.map.MapLayerItem;
import com.melvario.yomemory.common.map.MapProjection;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.OverlayManager;
import com.melvario.yomemory.common.map.position.TimedMapPosition;

import org.melvario.ui.UiUtil;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ThreadMode2;

import java.util.ArrayList;
import java.util.List;

public class DefaultClusterManager
        extends ClusterPresenter
        implements MapTangramFragment.MapStatusListener {

    @NonNull
    private ClusterAlgorithm algorithm = new GridClusterAlgorithm();
    @NonNull
    private ClusterTask clusterTask = new ClusterTask();
    /**
     * Last request passed to shouldCluster; null until the first one, so map status events before
     * that do nothing.
     */
    private ClusterInput pendingRequest = null;

    public DefaultClusterManager(@NonNull final MapTangramFragment map) {
        super(map);
    }

    /**
     * During movement this reclusters only while getLastPosition() is unusable, and skips zooms
     * that truncate to 0, such as 0.7.
     */
    @Override
    public void onMapStatusChange(@NonNull final TimedMapPosition position) {
        if (getMap() == null) {
            return;
        }
        if (!TimedMapPosition.isUnusable(getLastPosition())) {
            return;
        }
        if ((int) position.getZoom() == 0) {
            return;
        }
        if (pendingRequest == null) {
            return;
        }
        pendingRequest.position = position;
        shouldCluster(pendingRequest);
    }

    /**
     * Unlike onMapStatusChange, the end of a movement always reclusters when a request exists.
     */
    @Override
    public void onMapStatusFinish(@NonNull final TimedMapPosition position) {
        if (getMap() == null) {
            return;
        }
        if (pendingRequest == null) {
            return;
        }
        pendingRequest.position = position;
        shouldCluster(pendingRequest);
    }

    /**
     * cancel(true) interrupts the old task, and AsyncTask calls onCancelled instead of
     * onPostExecute for it, so a stale result is never applied over a newer one.
     */
    @Override
    protected boolean shouldCluster(@NonNull final ClusterInput thisRequest) {
        lock.writeLock().lock();
        try {
            pendingRequest = thisRequest;
            clusterTask.cancel(true);
            clusterTask = new ClusterTask();
            // executeOnExecutor exists only from Honeycomb on, where plain execute runs tasks one
            // at a time; the thread pool keeps a new task from queueing behind one still running.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                clusterTask.execute(pendingRequest);
            } else {
                clusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingRequest);
            }
            // Always true once a task is scheduled.
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Intentionally empty: this manager is driven only by ClusterInput requests, never by a bare
     * position.
     */
    @Override
    public void shouldCluster(@NonNull final TimedMapPosition thisPosition) {
    }

    /**
     * Uses the projection of pendingRequest as it is at call time; the work runs on the main
     * thread when that overlay manager is ready and asynchronously otherwise.
     */
    private void showMarkers(@NonNull final List<MapLayerItem> toRemove,
            @NonNull final List<MapLayerItem> toAdd) {
        if (pendingRequest == null) {
            return;
        }
        final OverlayManager overlayManager = pendingRequest.projection;
        UiUtil.runOnThread(getName() + ".showMarker",
                overlayManager.isReady() ? ThreadMode2.MAIN : ThreadMode2.ASYNC,
                new Runnable() {
                    @Override
                    public void run() {
                        final MapTangramFragment mapTangramFragment = getMap();
                        if (mapTangramFragment == null) {
                            return;
                        }
                        final Activity activity = mapTangramFragment.getActivity();
                        if (activity == null) {
                            return;
                        }
                        // Held so overlay changes do not interleave with shouldCluster swapping
                        // tasks under the same lock.
                        lock.writeLock().lock();
                        try {
                            // Old overlays are removed before new ones are added.
                            for (final MapLayerItem re : toRemove) {
                                overlayManager.removeOverlay(re.getLayerId());
                            }
                            for (final MapLayerItem re : toAdd) {
                                overlayManager.addOverlay(activity, re);
                            }
                        } finally {
                            lock.writeLock().unlock();
                        }
                    }
                });
    }

    @Override
    protected int getZoomOffset() {
        return 2;
    }

    @Override
    @NonNull
    public String getName() {
        return "DefaultClusterManager";
    }

    private class ClusterTask extends AsyncTask<ClusterInput, Integer, List<MapLayerItem>> {
        @Override
        protected List<MapLayerItem> doInBackground(final ClusterInput... params) {
            return clusterInBackground(params);
        }

        @Override
        protected void onPostExecute(final List<MapLayerItem> markerMapLayerItems) {
            applyResult(markerMapLayerItems);
        }

        /**
         * Only params[0] is used. Null is returned when the map, activity or projection is gone,
         * and applyResult treats null as no change.
         */
        protected List<MapLayerItem> clusterInBackground(final ClusterInput... params) {
            final ClusterInput request = params[0];
            final TimedMapPosition lastPosition = request.lastPosition;
            final TimedMapPosition thisPosition = request.position;
            final MapTangramFragment mapTangramFragment = getMap();
            if (mapTangramFragment == null) {
                return null;
            }
            final Activity activity = mapTangramFragment.getActivity();
            if (activity == null) {
                return null;
            }
            final MapProjection tangramMap = mapTangramFragment.getTangramMap();
            if (tangramMap == null) {
                return null;
            }
            // A cancelled algorithm returns null instead of a partial list, and it is passed on as
            // is.
            final List<ClusterGroup> clusterGroups = algorithm.cluster(activity,
                    request.items,
                    tangramMap,
                    lastPosition, thisPosition
            );
            return buildMarkers(clusterGroups);
        }

        protected void applyResult(final List<MapLayerItem> items) {
            if (items == null) {
                return;
            }
            // If splitDifference puts B in keep, A in remove and C in add, overlay A is removed, C
            // is added, and the stored list becomes [B, C].
            final List<MapLayerItem> existingItems = getItems();
            final List<MapLayerItem> keep = new ArrayList<MapLayerItem>();
            final List<MapLayerItem> remove = new ArrayList<MapLayerItem>();
            final List<MapLayerItem> add = new ArrayList<MapLayerItem>();
            CollectionUtils.splitDifference(existingItems, items, keep, remove, add);
            showMarkers(remove, add);
            final ArrayList<MapLayerItem> finalItems = new ArrayList<MapLayerItem>();
            finalItems.addAll(keep);
            finalItems.addAll(add);
            // Stored right after showMarkers schedules its work, so when that work runs
            // asynchronously the item list can be ahead of the overlays for a moment.
            setItems(finalItems);
        }
    }
}
