package org.melvario.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * Hands a phone number or an address to the system apps: the dialer, mail and messages.
 */
public final class IntentUtils {

    private static final String LOG_TAG = "IntentUtils";

    private IntentUtils() {
    }

    /**
     * Opens the dialer with the number filled in; nothing is called without the user.
     */
    public static boolean dial(@NonNull final String phone, @NonNull final Context context) {
        return start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
    }

    public static boolean sendEmail(@NonNull final String address, @NonNull final Context context) {
        return start(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null)));
    }

    public static boolean sendSms(@NonNull final String phone, @NonNull final Context context) {
        return start(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null)));
    }

    /**
     * Returns false, and logs, when no app on the device handles the intent.
     */
    private static boolean start(@NonNull final Context context, @NonNull final Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtil.warn(LOG_TAG, "no app for " + intent.getData(), e);
            return false;
        }
    }
}
