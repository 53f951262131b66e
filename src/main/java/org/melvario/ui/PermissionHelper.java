/*
 * Wraps runtime permission checks and requests for a FragmentController. checkPermissions reports
 * the current grant state of each permission. requestPermissionsWithCallback stores an optional
 * ActivityResultCallback under the request code and asks the controller to request. Callbacks fire
 * only when onRequestPermissionsResult is called with a matching code; it turns the arrays into a
 * PermissionResult and reports an activity-style result code.
 */
package org.melvario.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.melvario.mvc.FragmentController;
import org.melvario.util.CollectionUtils;

public class PermissionHelper {

    /**
     * Keyed by request code. Entries are never removed here, so a registered callback receives
     * every later result with that code, and a request made without a callback keeps an earlier
     * one in place.
     */
    private final SparseArray<ActivityResultCallback> callbacks = new SparseArray<>();

    /**
     * Held weakly, so the helper does not keep the controller alive; once it is collected,
     * requests are silently ignored.
     */
    private final WeakReference<FragmentController> controllerRef;

    public PermissionHelper(FragmentController fragmentController) {
        this.controllerRef = new WeakReference<>(fragmentController);
    }

    public static PermissionResult checkPermissions(Context context, String... permissions) {
        Map<String, Boolean> grantedMap = new HashMap<>();
        for (String permission : permissions) {
            boolean granted = PackageManager.PERMISSION_GRANTED == ContextCompat
                    .checkSelfPermission(context, permission);
            grantedMap.put(permission, granted);
        }
        return new PermissionResult(grantedMap);
    }

    @NonNull
    public PermissionResult onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                       @NonNull int[] grantResults) {

        Map<String, Boolean> grantedMap = new HashMap<>();
        Intent intent = new Intent();
        boolean allGranted = false;
        boolean oneGranted = false;
        // Only non-empty arrays of matching length are read. Otherwise the map stays empty and
        // both flags stay false, so a callback gets RESULT_CANCELED.
        if (!CollectionUtils.isEmpty(grantResults) && permissions.length == grantResults.length) {
            allGranted = true;
            for (int index = 0; index < permissions.length; index++) {
                boolean granted = PackageManager.PERMISSION_GRANTED == grantResults[index];
                grantedMap.put(permissions[index], granted);
                intent.putExtra(permissions[index], granted);
                allGranted &= granted;
                oneGranted |= granted;
            }
        }
        // Example: permissions [A, B] with results [granted, denied] give allGranted false and
        // oneGranted true. The callback then gets RESULT_FIRST_USER with boolean extras A=true and
        // B=false. With no grant at all it gets RESULT_CANCELED and a null intent.
        ActivityResultCallback callback = callbacks.get(requestCode);
        if (callback != null) {
            if (allGranted) {
                callback.onActivityResult(Activity.RESULT_OK, intent);
            } else if (oneGranted) {
                callback.onActivityResult(Activity.RESULT_FIRST_USER, intent);
            } else {
                callback.onActivityResult(Activity.RESULT_CANCELED, null);
            }
        }
        return new PermissionResult(grantedMap);
    }

    public void requestPermissions(int requestCode, @NonNull String... permissions) {
        requestPermissionsWithCallback(requestCode, permissions, null);
    }

    public void requestPermissionsWithCallback(int requestCode, @NonNull String[] permissions,
                                               @Nullable ActivityResultCallback callback) {
        FragmentController controller = controllerRef.get();
        // Returning early also skips storing the callback, so nothing is registered for a request
        // that was never sent.
        if (controller == null) {
            return;
        }
        if (callback != null) {
            callbacks.put(requestCode, callback);
        }
        controller.requestPermissions(permissions, requestCode);
    }

    public static class PermissionResult {
        @NonNull
        private final Map<String, Boolean> grantedMap;

        PermissionResult() {
            this(new HashMap<String, Boolean>());
        }

        PermissionResult(@NonNull Map<String, Boolean> grantedMap) {
            this.grantedMap = grantedMap;
        }

        /**
         * An empty map, as built for empty or mismatched result arrays, makes this return true and
         * anyGranted return false.
         */
        public boolean allGranted() {
            for (Map.Entry<String, Boolean> entry : this.grantedMap.entrySet()) {
                if (!entry.getValue()) {
                    return false;
                }
            }
            return true;
        }

        public boolean anyGranted() {
            for (Map.Entry<String, Boolean> entry : this.grantedMap.entrySet()) {
                if (entry.getValue()) {
                    return true;
                }
            }
            return false;
        }
    }
}
