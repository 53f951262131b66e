/*
 * Base for map clustering: subclasses decide in shouldCluster how markers are grouped, while this
 * class supplies the camera and popup handling around that decision. updateClusters gathers the
 * map's layer registry, overlay delegate, layer states and the previous and current camera
 * positions into a ClusterInput, and stores the new position only when shouldCluster returns
 * normally. Marker items built from cluster groups are kept in clusterItems. Selecting one either
 * shows its single photo or zooms toward the cluster. Small clusters open a photo popup laid out
 * on an arc, large ones open a scrollable three-column grid, and one PopupWindow field tracks
 * whichever is open so it can be dismissed.
 */
package com.melvario.yomemory.common.map;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ogaclejapan.arclayout.Arc;
import com.ogaclejapan.arclayout.ArcLayout;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.ThumbnailPaths;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.position.TimedMapPosition;
import com.melvario.yomemory.common.map.layer.cluster.ClusterGroup;
import com.melvario.yomemory.common.map.layer.cluster.ClusterMarker;
import com.melvario.yomemory.common.map.layer.cluster.MarkerList;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerFactory;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.marker.PhotoMarkerItem;
import com.melvario.yomemory.common.marker.ClusterRenderer;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableFactory;
import org.melvario.model.Pair;
import org.melvario.mvc.Model;
import org.melvario.mvc.Named;
import org.melvario.ui.MediaBinder;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

/**
 * Cluster Policy
 */
public abstract class ClusterPresenter implements Named {

    protected final ReadWriteLock lock = new ReentrantReadWriteLock();
    // Popup view
    private PopupWindow popupWindow;
    /**
     * Image slots of the arc popup; bindArcItem puts item i into slot i, and five slots is also
     * the largest cluster shown as an arc.
     */
    private int[] photoViewIds = {R.id.map_cluster_popup_image_0, R.id.map_cluster_popup_image_1,
            R.id.map_cluster_popup_image_2, R.id.map_cluster_popup_image_3, R.id.map_cluster_popup_image_4};
    /**
     * Indexed by item count minus two: 2 items use index 0, 5 items use index 3.
     */
    private int[] popupLayouts = {R.layout.map_cluster_popup_2, R.layout.map_cluster_popup_3,
            R.layout.map_cluster_popup_4, R.layout.map_cluster_popup_5};
    // cluster over items
    @NonNull
    private List<MapLayerItem> clusterItems = new ArrayList<>();
    /**
     * Size of the last cluster zoomed into; zoomToCluster compares only this count, so a different
     * cluster of the same size counts as a repeat tap.
     */
    private int clusterCount = 0;
    /**
     * Camera position that the last successful shouldCluster ran against; null until the first
     * one.
     */
    protected TimedMapPosition lastPosition = null;
    @NonNull
    private final WeakReference<MapTangramFragment> mapRef;

    public ClusterPresenter(@NonNull final MapTangramFragment map) {
        // Held weakly so the presenter does not keep the fragment alive; getMap() can therefore
        // return null.
        this.mapRef = new WeakReference<>(map);
    }

    protected MapTangramFragment getMap() {
        return mapRef.get();
    }

    @Nullable
    protected TimedMapPosition getLastPosition() {
        return lastPosition;
    }

    public final boolean updateClusters(@NonNull final MapTangramFragment map) {
        final MapTangramView mapView = map.getContentView();
        if (mapView == null)
            return false;

        final BaseMapController adapter = mapView.getMapAdapter();
        final MapProjection layerRegistry = adapter.getLayerRegistry();
        final OverlayManager overlayDelegate = mapView.getMapDelegate();
        final TimedMapPosition lastPosition = map.getMapStatus();
        // Clustering needs an initialized adapter plus both registry and delegate; otherwise the
        // call reports no clustering.
        if (!(adapter.isInitialized() && layerRegistry != null && overlayDelegate != null))
            return false;

        if (TimedMapPosition.isUnusable(lastPosition)) {
            return false;
        }

        // The previous position comes from the field and the current one from the map, so
        // shouldCluster can tell a camera move from an overlay-only change.
        final ClusterInput state = new ClusterInput(layerRegistry, overlayDelegate,
                mapView.getLayerController().getLayerStates(), this.lastPosition, lastPosition);

        try {
            // Equal positions are only logged; clustering still runs because overlays may have
            // changed.
            if (ObjectUtils.equalsSafe(this.lastPosition, state.position)) {
                LogUtil.debug(getName(), "camera status not change, maybe overlays changed", null);
            }
            final boolean returnValue = shouldCluster(state);
            // Set only after shouldCluster returns, so when it throws, the next call still
            // compares against the older position.
            this.lastPosition = lastPosition;
            return returnValue;
        } catch (final Exception e) {
            LogUtil.error(getName(), "cluster failed", e);
            return false;
        }
    }

    /**
     * build marker for map
     * 
     * @return all markers
     */
    protected List<MapLayerItem> buildMarkers(@NonNull final List<ClusterGroup> groups) {
        final List<MapLayerItem> items = new ArrayList<>();
        final MapTangramFragment fragment = getMap();
        // Without a fragment, activity or overlay factory the list comes back empty rather than
        // null.
        if (fragment == null)
            return items;
        final Activity activity = fragment.getActivity();
        if (activity == null)
            return items;
        final MapOverlayFactory markerFactory = fragment.getLocationProvider();
        if (markerFactory == null)
            return items;

        // One marker per group, in group order, each wrapping a layer made from the group's items
        // and location.
        for (int count = groups.size(), i = 0; i < count; i++) {
            final ClusterGroup cluster = groups.get(i);

            items.add(newMarker(markerFactory, activity,
                    MarkerLayerFactory.createLayer(activity, cluster.getItems(), cluster.getLocation())));
        }
        return items;
    }

    @Nullable
    protected <C extends ClusterMarker> MapLayerItem<C, ?> createMarker(@NonNull final C clusterMarker) {
        final MapTangramFragment fragment = getMap();
        if (fragment == null)
            return null;
        final Activity activity = fragment.getActivity();
        if (activity == null)
            return null;
        final MapOverlayFactory factory = fragment.getLocationProvider();
        if (factory == null)
            return null;

        return newMarker(factory, activity, clusterMarker);
    }

    @Nullable
    private <C extends ClusterMarker> MapLayerItem<C, ?> newMarker(@NonNull final MapOverlayFactory markerFactory,
            @NonNull final Context activity, @NonNull final C layer) {
        return markerFactory.createBaseOverlay(activity, 30000000, layer, true);
    }

    /**
     * Linear scan for the first item whose layer id matches; a missing map counts as consumed
     * (true), while an unknown id returns false so the event can go elsewhere.
     */
    final boolean selectClusterById(final String layerId) {
        final MapTangramFragment map = getMap();
        if (map == null)
            return true;
        MapLayerItem selected = null;
        for (final MapLayerItem item : this.clusterItems) {
            if (ObjectUtils.equalsStrings(item.getLayerId(), layerId)) {
                selected = item;
                break;
            }
        }
        if (selected == null)
            return false;
        return selectItem(map, selected);
    }

    /**
     * select one cluster item
     * 
     * @param fragment map fragment
     * @param item cluster item
     * 
     * @return if this code consume this event
     */
    protected boolean selectItem(@NonNull final MapTangramFragment fragment, @NonNull final MapLayerItem item) {
        // Requires every cluster item's layer to be a ClusterMarker; the cast fails otherwise.
        final ClusterMarker clusterMarker = (ClusterMarker) item.layer;
        if (clusterMarker.isSingle()) {
            showPhoto(fragment, clusterMarker.getData().getMarkers().get(0));   // show item
        } else {
            zoomToCluster(fragment, clusterMarker, clusterMarker.getData().getMarkers());// zoom at camera
        }
        // Both branches consume the event.
        return true;
    }

    protected void showPhoto(@NonNull final MapTangramFragment map, @NonNull final MarkerLayerItem layer) {
        map.getListenerDispatcher().onLocationUpdate(layer);
    }

    protected void zoomToCluster(@NonNull final MapTangramFragment map, @NonNull final ClusterMarker cluster,
            @NonNull final List<MarkerLayerItem> itemList) {
        final MapTangramView mapView = map.getContentView();
        final TimedMapPosition position = map.getMapStatus();
        final float zoom = position.getZoom();
        // Repeat tap on a cluster small enough for the arc: recenter without zooming and open the
        // popup. Example: a 3-item cluster first sets clusterCount to 3 in the else branch below,
        // so a second 3-item tap lands here.
        if (clusterCount == itemList.size() && clusterCount <= photoViewIds.length) {
            @SuppressWarnings("ConstantConditions")
            final MapUpdate update = new MapUpdate.MapUpdateBuilder().setCenter(cluster.getPosition()).setZoom(zoom)
                    .setAnimateDuration(500).build();
            moveCamera(map, update);
            showClusterPopup(map, itemList);
            return;
        }
        // Remembered before deciding, so the next tap on a cluster of this size takes the branch
        // above when it holds at most five items.
        clusterCount = itemList.size();

        final Pair<Integer, Integer> range = mapView.getScroller().getRange();
        final float target = position.getZoom() + getZoomOffset();
        // Zooms in only for five or more items and only when the target zoom stays inside the
        // scroller's range. Example: zoom 15, offset 3, range 3..20 gives target 18, so a 7-item
        // cluster is zoomed to 18. At zoom 19 the target 22 is out of range, so the camera only
        // recenters and the grid popup opens.
        if (itemList.size() >= 5 && range.getFirst() <= target && target <= range.getSecond()) {
            @SuppressWarnings("ConstantConditions")
            final MapUpdate update = new MapUpdate.MapUpdateBuilder().setCenter(cluster.getPosition())
                    .setZoom(zoom + getZoomOffset()).setAnimateDuration(500).build();
            moveCamera(map, update);
        } else {
            @SuppressWarnings("ConstantConditions")
            final MapUpdate update = new MapUpdate.MapUpdateBuilder().setCenter(cluster.getPosition()).setZoom(zoom)
                    .setAnimateDuration(500).build();
            moveCamera(map, update);

            showClusterPopup(map, itemList);
        }
    }

    /**
     * Hands the update to the map's model and has the map view apply it at once.
     */
    private void moveCamera(@NonNull final MapTangramFragment map, @NonNull final MapUpdate update) {
        map.getModelDirect().setCameraUpdate(update);
        final MapTangramView mapView = map.getContentView();
        if (mapView != null) {
            // The cast picks the base-event overload of onModelEvent.
            mapView.onModelEvent((Model.BaseEvent) null);
        }
    }

    protected void showClusterPopup(@NonNull final MapTangramFragment map,
            @NonNull final List<MarkerLayerItem> itemList) {
        final Activity activity = map.getActivity();
        if (activity == null)
            return;

        // Any open popup is closed first, so popupWindow never loses track of a visible window.
        dismissPopup();

        // More than five items cannot fit the arc slots, so they go to the grid list.
        if (itemList.size() > photoViewIds.length)
            // list view
            showListPopup(activity, itemList);
        else
            // Arc View
            showArcPopup(activity, itemList);
    }

    @NonNull
    protected final List<MapLayerItem> getItems() {
        // Returns the live list, not a copy; clearItems and reset empty whichever list was last
        // passed to setItems.
        return this.clusterItems;
    }

    protected final void setItems(@NonNull final List<MapLayerItem> clusterItems) {
        this.clusterItems = clusterItems;
    }

    void clearItems() {
        this.clusterItems.clear();
    }

    /**
     * reset
     */
    public void reset() {
        dismissPopup();
        clusterItems.clear();
    }

    protected abstract boolean shouldCluster(@NonNull final ClusterInput input);

    /**
     * Zoom levels added when zooming into a large cluster; subclasses may override.
     */
    protected int getZoomOffset() {
        return 3;
    }

    /**
     * Sinple list popup view
     * 
     * @param activity ACTIVITY
     * @param itemList markers to show
     */
    private void showListPopup(@NonNull final Activity activity, @NonNull final List<MarkerLayerItem> itemList) {
        final Resources res = YomApp.getApp().getResources();
        final int popupWidth = res.getDimensionPixelSize(R.dimen.map_cluster_popup_width);
        final int popupHeight;
        final ViewGroup layout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.map_cluster_popup, null);

        final View header = layout.findViewById(R.id.map_cluster_hint);
        // Integer division by the three grid columns: 12 items give 4 and show the hint with a
        // fixed height, while 11 items give 3 and the window wraps its content.
        if (itemList.size() / 3 > 3) {
            header.setVisibility(View.VISIBLE);
            popupHeight = res.getDimensionPixelSize(R.dimen.map_cluster_popup_height);
        } else {
            header.setVisibility(View.GONE);
            popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        final RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.map_cluster_popup);
        recyclerView.setAdapter(new ClusterAdapter(itemList));
        // Three-column vertical grid, matching the divide-by-three row count above.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, LinearLayoutManager.VERTICAL, false));

        // Creating the PopupWindow
        popupWindow = new PopupWindow(layout, popupWidth, popupHeight, true);

        // Clear the default translucent background
        popupWindow.setOutsideTouchable(true);
        // Both sides are reset to wrap-content after construction, so the window is sized by its
        // content rather than by the width and height passed to the constructor.
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(res.getColor(R.color.map_cluster_popup_bg_color)));

        // Displaying the popup at the specified location, + offsets.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Arc view
     * 
     * @param activity ACTIVITY
     * @param itemList markers to show
     */
    private void showArcPopup(@NonNull final Activity activity, @NonNull final List<MarkerLayerItem> itemList) {
        // Read before the size check and without a null test, so it needs the map fragment and its
        // view to be present.
        final View overlayView = getMap().getContentView().getRootView(); // popup over this view
        final ClusterAdapter adapter = new ClusterAdapter(itemList);

        final int size = itemList.size();
        // An arc needs at least two photos; popupLayouts has no entry below two.
        if (size < 2)
            return;
        final Resources res = activity.getResources();
        final int screenW = res.getDisplayMetrics().widthPixels;
        // Arc radius is 40% of screen width, and photos sit on an axis at 90% of it less half a
        // photo width. Example: 1080 px wide gives radius 432; with 100 px photos the axis is
        // 388.8 − 50, truncated to 338.
        final int radius = (int) (screenW * 0.4);
        final int axisRaduis = (int) (radius * 0.9 - res.getDimension(R.dimen.map_cluster_popup_arc_photo_width) * 0.5);
        final int layoutRes = popupLayouts[size - 2];
        final ViewGroup layout = (ViewGroup) LayoutInflater.from(activity).inflate(layoutRes, null);
        final ArcLayout arcLayout = (ArcLayout) layout.findViewById(R.id.map_cluster_popup_ArcLayout);
        arcLayout.setArc(Arc.CENTER);
        arcLayout.setRadius(radius);
        arcLayout.setAxisRadius(axisRaduis);
        // Tapping the arc outside a photo closes the popup.
        arcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismissPopup();
            }
        });

        // set images
        for (int index = 0, count = Math.min(size, 5); index < count; index++) {
            bindArcItem(index, arcLayout, itemList, activity, adapter);
        }

        // Creating the PopupWindow
        popupWindow = new PopupWindow(layout, radius * 2, radius * 2, true);

        final Rect visible = new Rect();
        overlayView.getGlobalVisibleRect(visible);
        // Vertical centre of the map's root view on screen.
        final int centerY = visible.top + (visible.bottom - visible.top) / 2;
        final Point screenRealSize = new Point();
        // From API 17 the real display size is used; older devices fall back to getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            activity.getWindowManager().getDefaultDisplay().getRealSize(screenRealSize);
        else
            activity.getWindowManager().getDefaultDisplay().getSize(screenRealSize);
        // Shifts the centred popup from the screen centre to the map view's centre, then up by
        // half a marker. Example: visible 0..1800 gives centre 900; a 1920 px screen gives 960; a
        // 60 px marker gives 30; the offset is 900 − 960 − 30 = −90.
        final double offsetRealY = centerY - screenRealSize.y / 2 - ClusterRenderer.markerSize / 2F;

        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(radius * 2);
        popupWindow.setHeight(radius * 2);

        // Displaying the popup at the specified location, + offsets.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, (int) offsetRealY);
    }

    /**
     * bind data to a arc popup item's view
     *
     * @param index index of item<br/> the view, it starts 0, outward
     * @param arcLayout arc-layout
     * @param itemList all marker items
     * @param activity context
     * @param adapter iconholder
     */
    private void bindArcItem(final int index, @NonNull final ArcLayout arcLayout,
            @NonNull final List<MarkerLayerItem> itemList, @NonNull final Activity activity,
            final ClusterAdapter adapter) {
        final MarkerLayerItem itemData = itemList.get(index);

        final ImageView imageView = (ImageView) arcLayout.findViewById(photoViewIds[index]);
        // A bitmap that cannot be loaded is replaced by the missing-image drawable.
        imageView.setImageBitmap(DrawableFactory.loadBitmap(activity, adapter.getIcon(itemData),
                R.drawable.app_missing));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Fetched at click time because the fragment may be gone by the time the popup is
                // tapped.
                final MapTangramFragment fragment = getMap();
                if (fragment == null)
                    return;
                fragment.getListenerDispatcher().onLocationUpdate(itemData);
                dismissPopup();
            }
        });
    }

    private void dismissPopup() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    /**
     * Grid adapter for the list popup; it binds marker icons and sends a tapped marker to the
     * map's listener dispatcher.
     */
    class ClusterAdapter extends RecyclerView.Adapter<ClusterViewHolder> {
        @NonNull
        final List<MarkerLayerItem> items;

        @Override
        public void onBindViewHolder(final ClusterViewHolder clusterViewHolder, final int position) {
            bindHolder(clusterViewHolder, position);
        }

        @Override
        public ClusterViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
            return createHolder(viewGroup, viewType);
        }

        ClusterAdapter(@NonNull final List<MarkerLayerItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Can return null when the map or its activity is gone.
         */
        public ClusterViewHolder createHolder(final ViewGroup viewGroup, final int viewType) {
            final MapTangramFragment map = getMap();
            if (map == null)
                return null;
            final Activity activity = map.getActivity();
            if (activity == null)
                return null;

            final View view = LayoutInflater.from(activity).inflate(R.layout.map_cluster_popup_item, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final MapTangramFragment map = getMap();
                    if (map == null)
                        return;

                    // position
                    final int pos = (int) view.getTag();
                    map.getListenerDispatcher().onLocationUpdate(items.get(pos));

                    dismissPopup();
                }
            });
            return new ClusterViewHolder(view);
        }

        public void bindHolder(final ClusterViewHolder holder, final int position) {
            final MapTangramFragment map = getMap();
            if (map == null)
                return;
            final Activity activity = map.getActivity();
            if (activity == null)
                return;

            // Set data to the view through the viewHolder
            final View itemView = holder.itemView;
            // set position as tag
            itemView.setTag(position);

            // Missing images fall back to the empty drawable.
            MediaBinder.setImage((SimpleDraweeView) itemView.findViewById(R.id.map_cluster_popup_image),
                    getIcon(items.get(position)), R.drawable.app_empty);
        }

        /**
         * Photo markers get a thumbnail file descriptor and other markers keep their own icon; a
         * null result becomes DrawableDescriptor.EMPTY, so callers never receive null.
         */
        DrawableDescriptor getIcon(@NonNull final MarkerLayerItem marker) {
            final DrawableDescriptor icon;
            if (PhotoMarkerItem.class.isInstance(marker)) {
                icon = buildPhotoIcon((PhotoMarkerItem) marker);
            } else
                icon = marker.getIcon();
            return icon == null ? DrawableDescriptor.EMPTY : icon;
        }

        @Nullable
        private DrawableDescriptor.FileDescriptor buildPhotoIcon(final PhotoMarkerItem marker) {
            final PhotoBookItem item = marker.getData();
            final int size = ThumbnailUtil.thumbnailSize;
            final EncryptedBook book = marker.getBook();

            // Thumbnail at ThumbnailUtil's size, read from the item's book file and stored at the
            // icon path for that book, item and size.
            return ThumbnailUtil.getThumbnailFile(BookFileUtil.getItemFilePath(book, item), ThumbnailPaths
                    .getIconPath(book, item, size), size, false);
        }
    }

    class ClusterViewHolder extends RecyclerView.ViewHolder {

        public ClusterViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Bundle handed to shouldCluster. The layer registry is stored as cameraBounds, the overlay
     * delegate as projection, and items is the layer controller's state map. lastPosition is null
     * on the first run.
     */
    public static class ClusterInput {
        @NonNull
        public final MapProjection cameraBounds;
        @NonNull
        public final OverlayManager projection;
        @NonNull
        public final LinkedHashMap<MarkerLayerItem, Boolean> items;
        @Nullable
        public TimedMapPosition lastPosition;
        @NonNull
        public TimedMapPosition position;

        public ClusterInput(@NonNull final MapProjection cameraBounds, @NonNull final OverlayManager projection,
                @NonNull final LinkedHashMap<MarkerLayerItem, Boolean> items,
                @NonNull final TimedMapPosition lastPosition, @NonNull final TimedMapPosition position) {
            this.cameraBounds = cameraBounds;
            this.projection = projection;
            this.items = items;
            this.lastPosition = lastPosition;
            this.position = position;
        }
    }
}
