/*
 * Drives a lock icon that locks or unlocks the host fragment, posting each state on the default
 * EventBus as a FragmentHolder. It listens to the controller's visibility: hiding always unlocks,
 * and showing locks only when the autoLock setting is on. A tap toggles the state. A long press,
 * or the action of the snackbar shown after locking, opens LockTabConfigDialog.
 */
package com.melvario.yomemory.common.map;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.config.LockTabConfigDialog;
import com.melvario.yomemory.common.ui.holder.FragmentHolder;

import java.lang.ref.WeakReference;

import org.simple.eventbus.EventBus;
import org.melvario.model.Message2;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.VisibilityListener;
import org.melvario.ui.TextHighlighter;
import org.melvario.ui.UiUtil;

/**
 * lock tab handler
 */
class LockTab implements VisibilityListener {

	/**
	 * Once the controller is cleared, setLocked changes nothing and the tap does nothing.
	 */
	private final WeakReference<FragmentController> controllerRef;
	private WeakReference<ImageView> viewRef = new WeakReference<>(null);
	private ConfigClickListener clickHandler = new ConfigClickListener();
	private View.OnClickListener toggleListener = new ToggleClickListener();

	/**
	 * shown tracks visibility, so the lock hint snackbar appears only while the page is visible.
	 */
	private boolean locked = false;
	private boolean shown = false;

	LockTab(final @NonNull FragmentController controller) {
		this.controllerRef = new WeakReference<>(controller);
		controller.addListener(VisibilityListener.class, this);
	}

	/**
	 * Puts the lock or unlock word into the hint string and highlights that word with the matching
	 * color resource.
	 */
	private static CharSequence buildStatusText(@NonNull Context context, boolean locked) {
		final String strLock = context.getString(locked ? R.string.page_tab_lock_status_lock : R.string.page_tab_lock_status_unlock);
		final int color = locked ? R.color.color_318_green : R.color.color_318_red;
		return TextHighlighter.highlight(context.getString(R.string.page_tab_lock_status_hint, strLock), strLock, context, color, 0);
	}

	public static boolean isLockEnabled() {
		return MapConfig.<Boolean>getSetting(MapConfig.autoLock);
	}

	public static boolean isLockAllowed() {
		return MapConfig.<Boolean>getSetting(MapConfig.showHint);
	}

	/**
	 * bind imageView on creation
	 */
	public void bindView(@NonNull ImageView view) {
		{
			// release old
			if (this.viewRef != null) {
				final ImageView imageView = this.viewRef.get();
				this.viewRef.clear();
				if (imageView != null) {
					imageView.setOnClickListener(null);
				}
			}
			// apply new
			this.viewRef = new WeakReference<>(view);
			view.setOnClickListener(this.toggleListener);
			view.setOnLongClickListener(this.clickHandler);

			// Reapplies the current state to the new icon. This also posts the state to the
			// EventBus again and may show the hint.
			setLocked(isLocked());
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		this.shown = visible;
		if (!visible) {
			setLocked(false);
			return;
		}
		if (isLockEnabled()) {
			setLocked(true);
		}
	}

	public boolean isLocked() {
		return this.locked;
	}

	/**
	 * Runs in order: EventBus post, then icon, then snackbar. The snackbar needs showHint on, the
	 * tab shown and locked true. Returns the new state, or the unchanged one when the controller
	 * is gone.
	 */
	private boolean setLocked(boolean locked) {
		final FragmentController controller = this.controllerRef.get();
		if (controller == null) {
			return isLocked();
		}
		this.locked = locked;
		//NOTE 第一:设置fragment锁定状态
		EventBus.getDefault().post(new FragmentHolder(controller, locked));
		//NOTE 第二:然后设置UI图标显示状态
		final ImageView iView = this.viewRef.get();
		if (iView != null) {
			iView.setImageResource(locked ? R.drawable.ic_lock_white_24dp : R.drawable.ic_lock_open_white_24dp);
		}
		//NOTE 第三:再显示提示消息
		if (isLockAllowed() && this.shown && locked) {
			final Activity activity = controller.getHostActivity();
			if (activity != null) {
				UiUtil.showSnackBar(controller,
						Message2.of(buildStatusText(activity, isLocked())),
						Message2.of(activity.getString(R.string.menu_setting)),
						this.clickHandler);
			}
		}
		return locked;
	}

	private class ToggleClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			final FragmentController controller = LockTab.this.controllerRef.get();
			if (controller == null) {
				return;
			}
			// A tap with no bound icon leaves the state as it is.
			final ImageView iView = LockTab.this.viewRef.get();
			if (iView == null) {
				return;
			}
			//invoke state change
			final boolean lock = !isLocked();
			setLocked(lock);
		}
	}

	private class ConfigClickListener implements View.OnClickListener, View.OnLongClickListener {

		@Override
		public void onClick(final View v) {
			openConfig();
		}

		@Override
		public boolean onLongClick(final View v) {
			openConfig();
			return true;
		}

		/**
		 * A click on the snackbar action and a long press on the icon both end here.
		 */
		private void openConfig() {
			LockTabConfigDialog.show(LockTab.this.controllerRef.get());
		}
	}
}
