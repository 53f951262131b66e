/*
 * Keeps the map's layers and the active cluster strategy, and pushes layer changes to the overlay
 * panel of the fragment's content view and to the MapTangramModel. Marker layers go to a separate
 * item-layer manager. All other layers stay in a plain list, and the EntityLayers among them are
 * also handed to the panel. replaceLayers, refresh and clear rebuild or drop that state under a
 * read-write lock, then mark the model. Lookups by id pass hits to the fragment's listener
 * dispatcher, and the inner LayerEventDispatcher sends each map event first to the strategy, when
 * it implements that listener, then to the dispatcher.
 */
package com.melvario.yomemory.common.map;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.melvario.yomemory.common.map.MapTangramFragment.LocationStartListener;
import com.melvario.yomemory.common.map.MapTangramFragment.LocationStopListener;
import com.melvario.yomemory.common.map.MapTangramFragment.LocationUpdateListener;
import com.melvario.yomemory.common.map.MapTangramFragment.MapStatusListener;
import com.melvario.yomemory.common.map.MapTangramFragment.TouchListener;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.LayerBase;
import com.melvario.yomemory.common.map.layer.LayerItem;
import com.melvario.yomemory.common.map.layer.StyledLayerItem;
import com.melvario.yomemory.common.map.layer.cluster.NoneClusterProvider;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.position.TimedMapPosition;

import org.melvario.location.GeoPoint2;
import org.melvario.mvc.Named;
import org.melvario.util.ObjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * manages the layers of a map and the cluster strategy, dispatching map events to them
 */
public class LayerManager implements Named {

	/**
	 * Created once. It reads the current strategy on every event, so swapping strategies needs no
	 * new registration.
	 */
	@NonNull
	private final LayerEventDispatcher eventListener = new LayerEventDispatcher();

	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	private final WeakReference<MapTangramFragment> mapRef;

	/**
	 * Non-marker layers only. findLayer, findItem, refresh and onMapStatusFinish scan this list.
	 */
	private final List<LayerBase> layers = new ArrayList<>();

	/**
	 * Marker layers, kept apart from layers. Their states and jump filters are read from here.
	 */
	private final com.melvario.yomemory.common.map.layer.LayerManager<MarkerLayerItem> itemLayers = new com.melvario.yomemory.common.map.layer.LayerManager<>();

	protected LayerManager(@NonNull final MapTangramFragment map) {
		this.mapRef = new WeakReference<>(map);
		// Starts with NoneClusterProvider so strategy is never null; setStrategy keeps that rule.
		strategy = new NoneClusterProvider(map);
	}

	protected MapTangramFragment getMap() {
		return this.mapRef.get();
	}

	@Nullable
	private OverlayManager getPanel() {
		final MapTangramFragment map = getMap();
		if (map == null) {
			return null;
		}
		final MapTangramView view = map.getContentView();
		if (view == null) {
			return null;
		}
		return view.getMapDelegate();
	}

	@NonNull
	private ClusterPresenter strategy;

	/**
	 * Skips the swap when the new strategy has the same class as the current one, for example a
	 * second NoneClusterProvider. Null always installs a fresh NoneClusterProvider, even over an
	 * existing one. Every swap reclusters at once.
	 */
	void setStrategy(@Nullable final ClusterPresenter strategy) {
		if (strategy != null && this.strategy.getClass() == strategy.getClass()) {
			return;
		}
		final MapTangramFragment map = getMap();
		this.strategy = strategy == null ? new NoneClusterProvider(map) : strategy;
		this.strategy.updateClusters(map);
	}

	@NonNull
	public LayerEventDispatcher getEventListener() {
		return this.eventListener;
	}

	/**
	 * Returns whatever itemLayers.getStates gives; the read lock covers only that call.
	 */
	public LinkedHashMap<MarkerLayerItem, Boolean> getLayerStates() {
		LayerManager.this.lock.readLock().lock();
		try {
			return this.itemLayers.getStates();
		} finally {
			LayerManager.this.lock.readLock().unlock();
		}
	}

	/**
	 * Casts any hit to StyledLayerItem, so items found in layers must be of that type.
	 */
	@Nullable
	private StyledLayerItem findLayer(final String id) {
		this.lock.readLock().lock();
		try {
			final LayerItem layer = com.melvario.yomemory.common.map.layer.LayerManager.findItemInLayers(this.layers, id);
			if (layer == null) {
				return null;
			}
			return (StyledLayerItem) layer;
		} finally {
			LayerManager.this.lock.readLock().unlock();
		}
	}

	/**
	 * replace layers
	 *
	 * @param list layers to set
	 */
	void replaceLayers(@NonNull List<LayerBase> list) {
		// Does nothing, not even clearing, when the fragment or its activity is gone.
		final MapTangramFragment map = getMap();
		if (map == null) {
			return;
		}
		final Activity activity = map.getActivity();
		if (activity == null) {
			return;
		}
		this.lock.writeLock().lock();
		try {
			// The panel's three overlay kinds are removed first, then the lists and the strategy's
			// items are cleared, so the rebuild starts from empty.
			final OverlayManager panel = getPanel();
			if (panel != null) {
				panel.removeKindC();
				panel.removeKindA();
				panel.removeKindB();
			}
			this.layers.clear();
			this.itemLayers.clear();
			this.strategy.clearItems();

			List<EntityLayer> entityLayers = new ArrayList<>();
			for (LayerBase layer : list) {
				// Marker layers go only to itemLayers and never to the panel. Other EntityLayers
				// go both to layers and to the panel batch.
				if (EntityLayer.MarkerLayer.class.isInstance(layer)) {
					this.itemLayers.addLayer((EntityLayer<MarkerLayerItem>) layer);
				} else {
					this.layers.add(layer);
					if (EntityLayer.class.isInstance(layer)) {
						entityLayers.add((EntityLayer) layer);
					}
				}
			}
			if (panel != null) {
				panel.addLayers(activity, entityLayers);
			}
			// The model is marked while the write lock is still held; reclustering follows only
			// after the unlock.
			map.getModelDirect().markLayerChange();
		} finally {
			this.lock.writeLock().unlock();
		}
		this.strategy.updateClusters(map);
	}

	/**
	 * refresh layers
	 */
	void refresh() {
		// The read lock covers only the layer reads below, and the method returns early when the
		// fragment or activity is gone.
		final MapTangramFragment map = getMap();
		if (map == null) {
			return;
		}
		final Activity activity = map.getActivity();
		if (activity == null) {
			return;
		}
		final OverlayManager panel = getPanel();
		boolean refresh = false;
		List<EntityLayer> entityLayers = new ArrayList<>();
		this.lock.readLock().lock();
		try {
			for (LayerBase layer : this.layers) {
				if (EntityLayer.class.isInstance(layer)) {
					entityLayers.add((EntityLayer) layer);
				}
			}
			if (panel != null) {
				// With |=, refresh stays true once any source reports a change; for example, panel
				// false and itemLayers true still marks the model and reclusters.
				refresh |= panel.addLayers(activity, entityLayers);
			}
			refresh |= this.itemLayers.refreshAll();
		} finally {
			this.lock.readLock().unlock();
		}
		if (!refresh) {
			return;
		}
		map.getModelDirect().markLayerChange();
		this.strategy.updateClusters(map);
	}

	/**
	 * clear all layers
	 */
	void clear() {
		this.lock.writeLock().lock();
		try {
			final MapTangramFragment map = getMap();
			if (map == null) {
				return;

			}
			final OverlayManager panel = getPanel();
			if (panel != null) {
				panel.clearAll();
			}
			// Unlike replaceLayers, this resets the strategy instead of clearing its items, and it
			// marks LAYER_CLEAR_TAG instead of a layer change. No reclustering follows.
			this.strategy.reset();

			this.layers.clear();
			this.itemLayers.clear();

			map.getModelDirect().markChanged(MapTangramModel.LAYER_CLEAR_TAG);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * reset all layers
	 */
	void reset() {
		// Same as clear; no extra steps.
		clear();
	}

	/**
	 * Searches only the EntityLayers in layers, not the marker layers in itemLayers. Returns the
	 * first MarkerLayerItem whose id matches by ObjectUtils.equalsStrings, or null.
	 */
	private MarkerLayerItem findItem(final String id) {
		this.lock.readLock().lock();
		try {
			for (final LayerBase layer : this.layers) {
				if (!EntityLayer.class.isInstance(layer)) {
					continue;
				}
				for (final LayerItem item : ((EntityLayer<MarkerLayerItem>) layer).getItems()) {
					if (!MarkerLayerItem.class.isInstance(item)) {
						continue;
					}
					final MarkerLayerItem i = (MarkerLayerItem) item;
					if (ObjectUtils.equalsStrings(i.getId(), id)) {
						return i;
					}
				}
			}
		} finally {
			LayerManager.this.lock.readLock().unlock();
		}
		return null;
	}

	/**
	 * A cluster selected by the strategy wins and returns true. Otherwise the matching item goes
	 * to onLocationUpdate and that result is returned, or false when no item matches.
	 */
	public boolean showItem(final String id) {
		this.lock.readLock().lock();
		try {
			if (this.strategy.selectClusterById(id)) {
				return true;
			}
			final MarkerLayerItem item = findItem(id);
			if (item == null) {
				return false;
			}
			return getMap().getListenerDispatcher().onLocationUpdate(item);
		} finally {
			LayerManager.this.lock.readLock().unlock();
		}
	}

	/**
	 * Ignores unknown ids; a found item and point go to onLayerLocationUpdate.
	 */
	public void setLocation(final String id, @NonNull final GeoPoint2 point) {
		this.lock.readLock().lock();
		try {
			final MarkerLayerItem item = findItem(id);
			if (item == null) {
				return;
			}
			getMap().getListenerDispatcher().onLayerLocationUpdate(item, point);
		} finally {
			LayerManager.this.lock.readLock().unlock();
		}
	}

	/**
	 * Uses the same lookup as setLocation, but reports to onLayerLocationStop.
	 */
	public void unsetLocation(final String id, @NonNull final GeoPoint2 point) {
		this.lock.readLock().lock();
		try {
			final MarkerLayerItem item = findItem(id);
			if (item == null) {
				return;
			}
			getMap().getListenerDispatcher().onLayerLocationStop(item, point);
		} finally {
			LayerManager.this.lock.readLock().unlock();
		}
	}

	/**
	 * Uses the same lookup; the found item is forwarded to onLocationStart.
	 */
	public void hideItem(final String id) {
		this.lock.readLock().lock();
		try {
			final MarkerLayerItem item = findItem(id);
			if (item == null) {
				return;
			}
			getMap().getListenerDispatcher().onLocationStart(item);
		} finally {
			LayerManager.this.lock.readLock().unlock();
		}
	}

	/**
	 * Returns true, not false, when the fragment or the layer is missing; otherwise returns
	 * onLayerItemTap's answer. findLayer takes the read lock again, which the reentrant lock
	 * allows.
	 */
	public boolean showLayer(final String id) {
		this.lock.readLock().lock();
		try {
			final MapTangramFragment map = getMap();
			if (map == null) {
				return true;
			}
			final StyledLayerItem layer = findLayer(id);
			if (layer == null) {
				return true;
			}
			return map.getListenerDispatcher().onLayerItemTap(layer);
		} finally {
			LayerManager.this.lock.readLock().unlock();
		}
	}

	@Override
	@NonNull
	public String getName() {
		return "LayerManager";
	}

	/**
	 * dispatches map events to the cluster strategy and the map listeners
	 */
	public class LayerEventDispatcher implements MapStatusListener, LocationUpdateListener, LocationStartListener,
			LocationStopListener, TouchListener {

		/**
		 * Each handler forwards to the strategy only when it implements the matching listener
		 * interface, then to the fragment's dispatcher if the fragment still exists.
		 */
		@Override
		public void onLocationUpdate(@NonNull final GeoPoint2 current) {
			if (LocationUpdateListener.class.isInstance(LayerManager.this.strategy)) {
				((LocationUpdateListener) LayerManager.this.strategy).onLocationUpdate(current);
			}
			final MapTangramFragment map = getMap();
			if (map == null) {
				return;
			}
			map.getListenerDispatcher().onLocationUpdate(current);
		}

		@Override
		public void onLocationStart(@NonNull final GeoPoint2 location) {
			if (LocationStartListener.class.isInstance(LayerManager.this.strategy)) {
				((LocationStartListener) LayerManager.this.strategy).onLocationStart(location);
			}
			final MapTangramFragment map = getMap();
			if (map == null) {
				return;
			}
			map.getListenerDispatcher().onLocationStart(location);
		}

		@Override
		public void onLocationStop(@NonNull final GeoPoint2 location) {
			if (LocationStopListener.class.isInstance(LayerManager.this.strategy)) {
				((LocationStopListener) LayerManager.this.strategy).onLocationStop(location);
			}
			final MapTangramFragment map = getMap();
			if (map == null) {
				return;
			}
			map.getListenerDispatcher().onLocationStop(location);
		}

		@Override
		public void shouldCluster(@NonNull final TimedMapPosition position) {
			if (MapStatusListener.class.isInstance(LayerManager.this.strategy)) {
				((MapStatusListener) LayerManager.this.strategy).shouldCluster(position);
			}
			final MapTangramFragment map = getMap();
			if (map == null) {
				return;
			}
			map.getListenerDispatcher().shouldCluster(position);
		}

		@Override
		public void onMapStatusChange(@NonNull final TimedMapPosition position) {
			if (MapStatusListener.class.isInstance(LayerManager.this.strategy)) {
				((MapStatusListener) LayerManager.this.strategy).onMapStatusChange(position);
			}
			final MapTangramFragment map = getMap();
			if (map == null) {
				return;
			}
			map.getListenerDispatcher().onMapStatusChange(position);
		}

		@Override
		public void onMapStatusFinish(@NonNull final TimedMapPosition position) {
			if (MapStatusListener.class.isInstance(LayerManager.this.strategy)) {
				((MapStatusListener) LayerManager.this.strategy).onMapStatusFinish(position);
			}
			boolean refresh = false;
			for (LayerBase layer : LayerManager.this.layers) {
				if (!MapViewHost.class.isInstance(layer)) {
					continue;
				}
				// Only layers that are MapViewHost and have a non-null state take part.
				final ClusterFilter state = ((MapViewHost) layer).getState();
				if (state == null) {
					continue;
				}
				refresh |= state.accept(position);
			}
			for (EntityLayer<MarkerLayerItem> layer : LayerManager.this.itemLayers.getLayers()) {
				final ClusterFilter state = layer.getJumpFilter();
				if (state == null) {
					continue;
				}
				refresh |= state.accept(position);
			}
			if (refresh) {
				refresh();
			}
			final MapTangramFragment map = getMap();
			if (map == null) {
				return;
			}
			map.getListenerDispatcher().onMapStatusFinish(position);
		}

		@Override
		public void onTouchEvent(@NonNull final MotionEvent event) {
			if (TouchListener.class.isInstance(LayerManager.this.strategy)) {
				((TouchListener) LayerManager.this.strategy).onTouchEvent(event);
			}
			final MapTangramFragment map = getMap();
			if (map == null) {
				return;
			}
			map.getListenerDispatcher().onTouchEvent(event);
		}
	}
}
