package org.melvario.ui;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.util.ThreadBound;
import org.melvario.util.ThreadMode2;

/**
 * Activity回调接口
 */
public interface ActivityResultCallback extends ThreadBound {

	/**
	 * called with result code and result data
	 *
	 * @param resultCode result code
	 * @param data data
	 */
	void onActivityResult(int resultCode, @Nullable Intent data);

	/**
	 * Main Thread callback
	 */
	abstract class MainThreadResultCallback implements ActivityResultCallback {

		/**
		 * This is final, so choosing this base class fixes delivery of the result to the main
		 * thread.
		 */
		@Override
		@NonNull
		public final ThreadMode2 getThreadMode() {
			return ThreadMode2.MAIN;
		}
	}

	/**
	 * Async Thread callback
	 */
	abstract class AsyncResultCallback implements ActivityResultCallback {

		/**
		 * This is final, so choosing this base class fixes delivery of the result to an async
		 * thread.
		 */
		@Override
		@NonNull
		public final ThreadMode2 getThreadMode() {
			return ThreadMode2.ASYNC;
		}
	}
}
