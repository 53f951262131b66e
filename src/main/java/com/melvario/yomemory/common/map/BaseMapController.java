/*
 * Provides the shared base for map engine adapters: it holds the host map fragment weakly, reads
 * the MapTangramModel through it, and turns model events into camera updates that subclasses
 * apply. Subclasses call attachRenderer once their map is ready. That marks the controller
 * initialized, replays the current model state through handleEvent and refreshes the content view.
 * handleEvent, isInitialized and attachRenderer share one reentrant read-write lock, so the nested
 * calls from attachRenderer reacquire it on the same thread. Zoom gestures reach the map through
 * ScaleGestureListener, which builds a MapUpdate and hands it to applyAction.
 */
package com.melvario.yomemory.common.map;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.position.TimedMapPosition;
import com.melvario.yomemory.common.ui.RangeChecker;
import com.melvario.yomemory.common.ui.Ranged;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.mvc.Named;
import org.melvario.ui.ShowHideCallback;
import org.melvario.util.LogUtil;

/**
 * controller base for map
 */
public abstract class BaseMapController implements Ranged, Named, ModelHost, ShowHideCallback {

	/**
	 * Guards initialized and renderer. It is reentrant, so attachRenderer can call handleEvent and
	 * isInitialized while it already holds the write lock.
	 */
	protected final ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Weak so the controller does not keep a destroyed fragment alive; every accessor must expect
	 * null from it.
	 */
	private final WeakReference<MapTangramFragment> mapRef;

	private MapOverlayFactory<?, ?> renderer = null;

	private boolean initialized = false;

	public BaseMapController(final MapTangramFragment map) {
		this.mapRef = new WeakReference<>(map);
	}

	@Override
	public Activity provideActivity() {
		final MapTangramFragment map = getMapContext();
		if (map == null) {
			return null;
		}
		return map.getActivity();
	}

	public MapTangramFragment getMapContext() {
		return this.mapRef.get();
	}

	/**
	 * Unlike getMapContext, this never returns null: a cleared fragment is logged and thrown as
	 * IllegalStateException, so calls made after destruction fail at once.
	 */
	@NonNull
	public final MapTangramModel getTangram() {
		final MapTangramFragment map = getMapContext();
		if (map == null) {
			final IllegalStateException e =
					new IllegalStateException("Illegal MVC state, cannot get the MapTangram, was it destroyed?", null);
			LogUtil.warn(getName(), "Illegal MVC state, cannot get the MapTangram, was it destroyed?", e);
			throw e;
		}
		return map.getModelDirect();
	}

	@NonNull
	@Override
	public Model getModel() {
		return getTangram();
	}

	@Override
	public ModelView getOwner() {
		return getMapContext();
	}

	/**
	 * A pending initial status takes precedence: MAP_STATE_CHANGED_TAG is cleared, and the status is
	 * taken only after initialization. Otherwise a camera update is applied only when that flag is
	 * set.
	 */
	public void handleEvent(final Model.BaseEvent event) {
		this.lock.writeLock().lock();
		try {
			final MapTangramModel tangram = getTangram();
			if (tangram.getInitialStatus() != null) {
				tangram.clearChangeFlags(MapTangramModel.MAP_STATE_CHANGED_TAG);
				if (isInitialized()) {
					handleUpdate(tangram.takeInitialStatus());
				}
				return;
			}
			if (tangram.isChanged(MapTangramModel.MAP_STATE_CHANGED_TAG)) {
				applyAction(tangram.getCameraUpdate());
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Taking the read lock is allowed even inside handleEvent's write lock, because a
	 * ReentrantReadWriteLock lets the thread holding the write lock also acquire the read lock.
	 */
	protected final boolean isInitialized() {
		this.lock.readLock().lock();
		try {
			return this.initialized;
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * Sets initialized before the replay, so handleEvent consumes a pending initial status instead
	 * of only clearing its flag. The renderer and flag stay stored even when the fragment or its
	 * view is gone and the method returns early.
	 */
	protected final void attachRenderer(@NonNull MapOverlayFactory<?, ?> renderer) {
		this.lock.writeLock().lock();
		try {
			this.initialized = true;
			this.renderer = renderer;
			final MapTangramFragment map = getMapContext();
			if (map == null) {
				return;
			}
			// The event argument is null because handleEvent never reads it; it works only from
			// the model's state.
			handleEvent((Model.BaseEvent) null);
			final MapTangramView view = map.getContentView();
			if (view == null) {
				return;
			}
			view.onModelEvent((Model.BaseEvent) null);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	protected void handleUpdate(MapUpdate action) {
		this.applyAction(action);
	}

	/**
	 * Builds the provider's map view; null when the fragment, its owner or its activity is gone or
	 * the map cannot be inflated.
	 */
	@Nullable
	public abstract ViewGroup createView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container);

	/**
	 * Releases the map view made by createView.
	 */
	public void onDestroyView() {

	}

	@Override
	public void onShow() {

	}

	@Override
	public void onHide() {

	}

	protected final MapOverlayFactory<?, ?> getRenderer() {
		return renderer;
	}

	protected abstract void setZoomLevel(int zoom);

	/**
	 * apply new map action
	 *
	 * @param action new map actions to apply
	 */
	protected abstract void applyAction(MapUpdate action);

	@Nullable
	protected abstract MapProjection getLayerRegistry();

	@NonNull
	public abstract TimedMapPosition getCameraPosition();


	/**
	 * Turns RangeChecker zoom requests into zoom-only MapUpdates; for example, scrollTo(15f, 300)
	 * applies zoom 15 with a 300 ms animation.
	 */
	public abstract class ScaleGestureListener extends RangeChecker {

		@Override
		protected void scrollTo(final float zoom, final int animationTime) {
			applyAction(new MapUpdate.MapUpdateBuilder()
					.setZoom(zoom)
					.setAnimateDuration(animationTime)
					.build()
			);
		}
	}
}
