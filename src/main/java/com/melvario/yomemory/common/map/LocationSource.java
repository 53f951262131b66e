/*
 * Obtains one device location fix for a controller's activity and reports progress through
 * LocationSourceCallback. requestLocation may return a cached GPS or network fix at once.
 * Otherwise it registers a listener on a fresh HandlerThread, using GPS, or network when GPS is
 * off, and arms a 30-second timeout. The first delivered location, or the timeout's null, goes to
 * the listener's onLocationChanged. That method calls release to unregister, stop the thread and
 * drop the LocationManager before reporting found or timeout. All shared fields change under one
 * write lock.
 */
package com.melvario.yomemory.common.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomController;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.location.ProviderLocation;
import org.melvario.model.Message2;
import org.melvario.mvc.Named;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ThreadMode2;

/**
 * location auto choose and locate
 */
public class LocationSource implements Named {

	@NonNull
	private final LocationSourceCallback callback;
	/**
	 * Guards locationManager, listener and handlerThread; every method here takes only its write
	 * lock.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private LocationUpdateListener listener;
	private LocationManager locationManager = null;
	private HandlerThread handlerThread = null;

	/**
	 * initialization on creation
	 *
	 * @param callback callback of the location request
	 */
	public LocationSource(@NonNull final LocationSourceCallback callback) {
		this.callback = callback;
	}

	/**
	 * request for the location auto choose from GPS/Network
	 */
	@Nullable
	public ProviderLocation requestLocation(final @NonNull YomController controller, boolean force, final Object tag) {
		// Returns a ProviderLocation only for a cached fix when force is false, with GPS preferred
		// over network. Every other path returns null, and the result arrives through the
		// callback.
		final Activity activity = controller.getHostActivity();
		if (activity == null) {
			return null;
		}

		this.lock.writeLock().lock();
		try {
			this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			if (this.locationManager == null) {
				UiUtil.showToast(R.string.location_service_not_valid);
				this.callback.onLocationError();
				return null;
			}
			if (!force) {
				// try use cache first
				final Location gpsLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				final Location networkLocation = this.locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (gpsLocation != null) {
					return new ProviderLocation(gpsLocation);
				}
				if (networkLocation != null) {
					return new ProviderLocation(networkLocation);
				}
			}
			this.callback.onLocationStart();
			// Removes the earlier request's updates before listener is replaced, then quits any
			// earlier thread so only one looper stays running.
			stopUpdates();
			this.listener = new LocationUpdateListener(tag);
			if (this.handlerThread != null) {
				this.handlerThread.quit();
			}
			final HandlerThread handlerThread = new HandlerThread("BookItemMapHandlerThread");
			handlerThread.start();
			this.handlerThread = handlerThread;
			Looper looper = handlerThread.getLooper();
			//使用GPS定位
			if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// Asks for updates every 1000 ms with a minimum distance of 0, delivered on the
				// new thread's looper. GPS wins when both providers are enabled.
				this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this.listener, looper);
				//使用网络定位
			} else if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				this.locationManager
						.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this.listener, looper);
			} else {
				UiUtil.showSnackBar(activity,
						Message2.ofResId(R.string.location_service_not_valid),
						Message2.ofResId(R.string.location_service_go_setting),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent i = new Intent();
								i.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								activity.startActivity(i);
							}
						});
				// With both providers disabled, release() reports onLocationError and this returns.
				release();
				return null;
			}
			final Handler handler = new Handler(looper);
			// After 30000 ms, a still-registered listener gets a null location. release() then
			// reports onLocationError and stops the thread, and the null location leads to
			// onLocationTimeout.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (release()) {
						LocationSource.this.listener.onLocationChanged((Location) null);
					}
				}
			}, 30000);
		} finally {
			this.lock.writeLock().unlock();
		}
		return null;
	}

	/**
	 * stop location updates
	 */
	public void stopUpdates() {
		this.lock.writeLock().lock();
		try {
			if (this.locationManager != null && this.listener != null) {
				this.locationManager.removeUpdates(this.listener);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * release location resource
	 */
	public boolean release() {
		// Returns false once already released, because locationManager is then null; this is how a
		// late timeout or a second fix is ignored. The listener field is kept.
		this.lock.writeLock().lock();
		try {
			if (this.locationManager == null || this.listener == null) {
				return false;
			}
			this.locationManager.removeUpdates(this.listener);
			this.callback.onLocationError();
			if (this.handlerThread != null) {
				this.handlerThread.quit();
				this.handlerThread = null;
			}
			this.locationManager = null;
			return true;
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	@NonNull
	public String getName() {
		return "LocationSource";
	}

	private class LocationUpdateListener implements LocationListener {

		final Object tag;

		private LocationUpdateListener(Object tag) {
			this.tag = tag;
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
			// Only statuses other than AVAILABLE are logged.
			if (LocationProvider.AVAILABLE == status) {
				return;
			}
			LogUtil.warn(getName() + ".Location.onStatusChanged",
					"Location Provider is not AVAILABLE, status=" + status, null);
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(final String provider) {
			LogUtil.warn(getName() + ".Location.onProviderDisabled",
					"Location Provider is disabled, provider=" + provider, null);
		}

		@Override
		public void onLocationChanged(final Location location) {
			// release runs first, so the callback's onLocationError fires before onLocationTimeout
			// or onLocationFound. onLocationFound runs through UiUtil.runOnThread in
			// ThreadMode2.ASYNC.
			release();
			if (location == null) {
				LocationSource.this.callback.onLocationTimeout();
				return;
			}
			UiUtil.runOnThread(getName() + ".onLocationChanged", ThreadMode2.ASYNC, new Runnable() {
				@Override
				public void run() {
					LocationSource.this.callback.onLocationFound(tag, new ProviderLocation(location));
				}
			});
		}
	}

	public interface LocationSourceCallback {

		void onLocationStart();

		void onLocationFound(Object tag, @NonNull ProviderLocation location);

		void onLocationError();

		void onLocationTimeout();
	}
}
