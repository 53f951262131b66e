/*
 * Shows one marker per visible input item without merging them, and resolves taps on markers that
 * overlap on screen. Each shouldCluster call cancels the running background task and starts a new
 * one, which builds the markers and sorts them by distance from the first input item. The task
 * then hands them to applyClusters under the inherited write lock, and showMarkers adds, hides or
 * removes markers on the overlay and records the resulting entries for the next run. selectItem
 * relies on that sorted order to find markers within one marker size of the tapped one, then
 * either opens the single photo or zooms to the group.
 */
package com.melvario.yomemory.common.map.layer.cluster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.map.ClusterPresenter;
import com.melvario.yomemory.common.map.MapLayerItem;
import com.melvario.yomemory.common.map.MapProjection;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramView;
import com.melvario.yomemory.common.map.OverlayManager;
import com.melvario.yomemory.common.map.layer.marker.BookItemMarker;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.marker.ClusterRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.location.GeoMath;
import org.melvario.location.Position2D;
import org.melvario.location.Position3D;
import org.melvario.model.DrawableDescriptor;
import org.melvario.ui.UiUtil;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ThreadMode2;

public class NoneClusterProvider extends ClusterPresenter {

    /**
     * The task of the latest request; an AsyncTask runs only once, so each request creates a new
     * one after cancelling the prior one.
     */
    @NonNull
    private ClusterTask loadTask = new ClusterTask();
    /**
     * Markers of the last applied run, sorted by distance, each with clusterIndex equal to its
     * slot; selectItem scans outward from the tapped slot. While empty, selectItem does nothing.
     */
    private MapLayerItem[] markers = new MapLayerItem[0];
    /**
     * Entries keyed by item id as left by the last overlay update; each run starts from copies of
     * these to decide what to keep, hide or remove.
     */
    private Map<String, MarkerEntry> entriesByKey = new HashMap<>();

    public NoneClusterProvider(@NonNull MapTangramFragment map) {
        super(map);
    }

    @Override
    public void reset() {
        super.reset();
        // Only the array is cleared; entriesByKey keeps its entries, so the next run can still
        // remove or reuse those markers.
        markers = new MapLayerItem[0];
    }

    @Override
    protected boolean selectItem(@NonNull MapTangramFragment map, @NonNull MapLayerItem item) {
        // Always reports the tap as handled. The write lock keeps applyClusters from swapping
        // markers during the scan.
        lock.writeLock().lock();
        try {
            if (CollectionUtils.isEmpty(markers)) {
                return true;
            }
            final List<DistanceMarker> set = new ArrayList<>();
            MapProjection projection = map.getTangramMap();
            if (projection == null) {
                return true;
            }
            DistanceMarker cluster = (DistanceMarker) item.layer;
            int startIndex = cluster.clusterIndex;
            float clusterDistance = cluster.distance;
            final Position3D clusterPos = cluster.getPosition();
            // The tapped marker's distance from the reference item, in screen pixels at its
            // position; each neighbor's converted distance is compared against it.
            final float clusterPx = MapProjection.metersToPixels(projection, clusterPos, clusterDistance);
            double markerSize = ClusterRenderer.markerSize;
            //
            // add nearby items before the current to set
            //
            for (int i = startIndex - 1; i >= 0; i--) {
                DistanceMarker member = (DistanceMarker) markers[i].layer;
                if (Math.abs(clusterPx - MapProjection.metersToPixels(projection, clusterPos, member.distance))
                        > markerSize) {
                    break;
                }
                set.add(member);
            }
            //
            // add nearby items after the current to set
            //
            for (int i = startIndex + 1; i < markers.length; i++) {
                DistanceMarker member = (DistanceMarker) markers[i].layer;
                if (Math.abs(clusterPx - MapProjection.metersToPixels(projection, clusterPos, member.distance))
                        > markerSize) {
                    break;
                }
                set.add(member);
            }
            //
            // check actual distance of markers within the set, and add those within range
            //
            final List<MarkerLayerItem> photos = new ArrayList<>(set.size());
            for (int i = 0, n = set.size(); i < n; i++) {
                DistanceMarker member = set.get(i);
                // The prefilter only bounds the true gap from below: two markers 100 m and 105 m
                // from the reference may lie on opposite sides of it, far apart, so each candidate
                // is rechecked with the real distance.
                float distance = GeoMath.distance(cluster.getPosition(), member.getPosition());
                if (MapProjection.metersToPixels(projection, clusterPos, distance) > markerSize) {
                    continue;
                }
                // Only the first data item of each marker is taken.
                photos.add(member.getData().getMarkers().get(0));
            }
            //
            // if no nearby markers, just send user to view it
            //
            if (photos.isEmpty()) {
                showPhoto(map, cluster.getData().getMarkers().get(0));
                return true;
            }
            // The tapped marker joins the group last, after its neighbors.
            photos.add(cluster.getData().getMarkers().get(0));
            zoomToCluster(map, cluster, photos);
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    protected boolean shouldCluster(@NonNull final ClusterInput input) {
        // Returns false without starting work when the map or its activity is gone; otherwise it
        // replaces the running task and returns true before any result is ready.
        final MapTangramFragment map = getMap();
        if (map == null) {
            return false;
        }
        if (map.getActivity() == null) {
            return false;
        }
        lock.writeLock().lock();
        try {
                                                        /* cancel previous loading task */
            loadTask.cancel(true);
        /* create and execute new load task */
            loadTask = new ClusterTask();
            // Before Honeycomb, execute already ran tasks in parallel; later versions run execute
            // serially, so the thread pool is named explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                //noinspection deprecation
                loadTask.execute(input);
            } else {
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
            }
        } finally {
            lock.writeLock().unlock();
        }
        return true;
    }

    private void applyClusters(@NonNull ClusterInput input,
                               @NonNull List<MapLayerItem<DistanceMarker, ?>> markers,
                               @NonNull Map<String, MarkerEntry> markerEntries) {
        // Runs on the task's background thread. It publishes the sorted markers both as the array
        // selectItem scans and as the presenter's items, then queues the overlay update, all under
        // one write lock so a tap sees either the old or the new set.
        lock.writeLock().lock();
        try {
            this.markers = new MapLayerItem[markers.size()];
            markers.toArray(this.markers);
            final List<MapLayerItem> dataMarkers = CollectionUtils.copyAs(markers, MapLayerItem.class);
            setItems(dataMarkers);
            showMarkers(input, markerEntries);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void showMarkers(@NonNull final ClusterInput input,
                             @NonNull final Map<String, MarkerEntry> entries) {
        // Stops silently when the fragment is gone, not inflated or detached; the entries are then
        // never applied and entriesByKey keeps the previous state.
        MapTangramFragment fragment = getMap();
        if (fragment == null) {
            return;
        }
        //noinspection SimplifiableIfStatement
        if (!fragment.isInflated()) {
            return;
        }
        final Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        final OverlayManager projection = input.projection;
        // Runs on the main thread once the overlay is ready, otherwise on a background thread.
        UiUtil.runOnThread(getName() + ".showMarker",
                projection.isReady() ? ThreadMode2.MAIN : ThreadMode2.ASYNC, new Runnable() {
                    @Override
                    public void run() {
                        lock.writeLock().lock();
                        try {
                            // clean up markers
                            final HashMap<String, MarkerEntry> next = new HashMap<>();
                            // Entries not retained belong to items absent from this run's input,
                            // so their markers leave the overlay and are dropped. Example: with
                            // previous entries a and b and input of a hidden plus c, b is removed,
                            // a is hidden and c is added.
                            for (final MarkerEntry entry : entries.values()) {
                                if (!entry.retained) {
                                    projection.removeMarker(entry.marker.getLayerId());
                                    continue;
                                }
                                next.put(entry.item.getId(), entry);
                                if (entry.visible) {
                                    projection.addMarker(activity, entry.marker);
                                } else {
                                    projection.updateItem(entry.marker.layer, false);
                                }
                            }
                            // Filled in place rather than reassigned; the next run reads it under
                            // the read lock.
                            entriesByKey.clear();
                            entriesByKey.putAll(next);
                        } finally {
                            lock.writeLock().unlock();
                        }
                    }
                });
    }

    @NonNull
    @Override
    public String getName() {
        return "NoneClusterProvider";
    }

    /**
     * Overlay state of one item's marker: visible says whether it should be shown, retained
     * whether its item was in the current run's input. Each run sets both on its own copies.
     */
    private class MarkerEntry {
        @NonNull
        final MarkerLayerItem item;
        @NonNull
        MapLayerItem<DistanceMarker, ?> marker;
        boolean visible = true;
        boolean retained = true;

        private MarkerEntry(@NonNull MarkerLayerItem item, @NonNull MapLayerItem<DistanceMarker, ?> marker) {
            this.item = item;
            this.marker = marker;
        }

        /**
         * A new marker for an item is always shown.
         */
        void updateMarker(@NonNull MapLayerItem<DistanceMarker, ?> marker) {
            this.marker = marker;
            this.visible = true;
        }
    }

    /**
     * distance is meters from the run's first input item and is fixed at creation; clusterIndex is
     * the marker's slot in the sorted list, set only after sorting.
     */
    static class DistanceMarker extends ClusterMarker {

        int clusterIndex;
        final float distance;

        public DistanceMarker(@NonNull MarkerLayerItem data,
                              @NonNull DrawableDescriptor icon, float distance) {
            super(data, data.getPosition(), icon);
            this.distance = distance;
        }

    }

    /**
     * Builds and applies the markers off the main thread before returning; onPostExecute only
     * passes the result, null when the run was aborted, to the empty onClustersReady hook.
     */
    private class ClusterTask extends AsyncTask<ClusterInput, Void, List<MapLayerItem<DistanceMarker, ?>>> {

        @Override
        protected List<MapLayerItem<DistanceMarker, ?>> doInBackground(ClusterInput... params) {
            return computeClusters(params);
        }

        @Override
        protected void onPostExecute(List<MapLayerItem<DistanceMarker, ?>> clusters) {
            onClustersReady(clusters);
        }

        /**
         * Returns null and leaves the overlay untouched when the fragment, activity or content
         * view is gone, the owner's book can't be read, the task is cancelled, the fragment is no
         * longer inflated, an item is null or createMarker returns null.
         */
        protected List<MapLayerItem<DistanceMarker, ?>> computeClusters(ClusterInput... params) {
            MapTangramFragment fragment = getMap();
            if (fragment == null) {
                return null;
            }
            Activity activity = fragment.getActivity();
            MapTangramView mapView = fragment.getContentView();
            if (activity == null || mapView == null) {
                return null;
            }
            final ClusterInput input = params[0];
            // Book accessors by book id, opened once per run; when the map belongs to a book
            // screen, its open book is seeded here so its items skip BookFactory.
            final Map<Long, BookAccessor> bookContexts = new HashMap<>();
            if (BookScreen.class.isInstance(fragment.getOwner())) {
                BookScreen screenContext = (BookScreen) fragment.getOwner();
                try {
                    BookOwner bookOwner = (BookOwner) screenContext.getModel();
                    BookAccessor bookAccessor = screenContext.getBook();
                    bookContexts.put(bookOwner.getBookId(), bookAccessor);
                } catch (BookException e) {
                    return null;
                }
            }
            final Map<String, MarkerEntry> oldEntries;
            lock.readLock().lock();
            try {
                // Each entry is copied, so the flags set below stay this run's own and a marker
                // update of an earlier run that is still queued reads its own flags.
                oldEntries = new HashMap<>();
                for (final MarkerEntry stored : entriesByKey.values()) {
                    final MarkerEntry entry = new MarkerEntry(stored.item, stored.marker);
                    entry.visible = stored.visible;
                    oldEntries.put(stored.item.getId(), entry);
                }
            } finally {
                lock.readLock().unlock();
            }
            // Every old entry starts as not retained; the loop below retains each one whose item
            // is still in the input, so those left false are removed later.
            for (final MarkerEntry entry : oldEntries.values()) {
                entry.retained = false;
            }
            // Each key is an input item, and its value says whether that item is shown.
            final Map<MarkerLayerItem, Boolean> markerVisibility = input.items;
            final List<MarkerLayerItem> models = new ArrayList<>(markerVisibility.keySet());
            if (models.isEmpty()) {
                // With no items every marker of the last run leaves the map.
                applyClusters(input, Collections.<MapLayerItem<DistanceMarker, ?>>emptyList(), oldEntries);
                return Collections.emptyList();
            }
            final List<MapLayerItem<DistanceMarker, ?>> clusters = new ArrayList<>(models.size());
            // All distances are measured from the first input item, which itself gets 0; this
            // shared reference is what makes selectItem's sorted scan valid.
            MarkerLayerItem cp = models.get(0);
            for (int i = 0, n = models.size(); i < n; i++) {
                if (isCancelled()) {
                    return null;
                }
                if (!fragment.isInflated()) {
                    return null;
                }
                final MarkerLayerItem item = models.get(i);
                if (item == null) {
                    return null;
                }
                MarkerEntry entry = oldEntries.get(item.getId());
                if (entry != null) {
                    entry.retained = true;
                }
                boolean isVisible = markerVisibility.get(item);
                // Hidden items stay retained with visible false, so their existing marker is
                // hidden rather than removed; they get no new marker and stay out of the sorted
                // list.
                if (!isVisible) {
                    if (entry != null) {
                        entry.visible = false;
                    }
                    continue;
                }
                Position2D position = item.getPosition();
                float distance = GeoMath.distanceMeters(cp.getPosition().getLatitude(), cp.getPosition().getLongitude(),
                        position.getLatitude(), position.getLongitude());
                final DrawableDescriptor imageDescriptor;
                if (BookItemMarker.class.isInstance(item)) {
                    final EncryptedBook book = ((BookItemMarker) item).getBook();
                    BookAccessor bookAccessor = bookContexts.get(book.getSequence());
                    // A book not yet seen is opened once and cached; if that fails the item is
                    // skipped, and any old entry keeps its marker and visibility.
                    if (bookAccessor == null) {
                        try {
                            bookAccessor = BookFactory.getBookContext(book);
                        } catch (Exception e) {
                            continue;
                        }
                        try {
                            bookContexts.put(book.getSequence(), bookAccessor);
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    imageDescriptor = bookAccessor.getCache().resolveMarker(activity, item);
                } else {
                    imageDescriptor = item.getIcon();
                }
                MapLayerItem<DistanceMarker, ?> marker = createMarker(new DistanceMarker(item, imageDescriptor, distance));
                if (marker == null) {
                    return null;
                }
                clusters.add(marker);
                // Existing entries take the new marker and become visible; new items get a fresh
                // entry so the overlay update adds them.
                if (entry != null) {
                    entry.updateMarker(marker);
                } else {
                    entry = new MarkerEntry(item, marker);
                    oldEntries.put(item.getId(), entry);
                }
            }
            if (isCancelled()) {
                return null;
            }

            // Sorting by reference distance and recording each slot lets selectItem find screen
            // neighbors by scanning outward from one index.
            Collections.sort(clusters, new Comparator<MapLayerItem<DistanceMarker, ?>>() {
                @Override
                public int compare(MapLayerItem<DistanceMarker, ?> lhs, MapLayerItem<DistanceMarker, ?> rhs) {
                    return Float.compare(lhs.layer.distance, rhs.layer.distance);
                }
            });
            for (int i = 0, n = clusters.size(); i < n; i++) {
                if (isCancelled()) {
                    return null;
                }
                clusters.get(i).layer.clusterIndex = i;
            }
            if (isCancelled()) {
                return null;
            }
            applyClusters(input, clusters, oldEntries);
            return clusters;
        }

        /**
         * Empty hook that receives the task's result on the main thread.
         */
        protected void onClustersReady(List<MapLayerItem<DistanceMarker, ?>> clusters) {
        }
    }
}
