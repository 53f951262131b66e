/*
 * Resolves only the key "app_version_code", into the app version title followed by a space and the
 * version name; any other key returns null.
 */
package com.melvario.yomemory.common.book.info;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;

public class AppVersionTextProvider implements InfoProvider<Application> {

    @Override
    @Nullable
    public String resolve(@NonNull Context context, @NonNull Application app, @NonNull String key) {
        if ("app_version_code".equals(key)) {
            final StringBuilder sb = new StringBuilder();
            final PackageManager pm = app.getPackageManager();
            // If the package lookup throws, the exception is dropped and the title is followed by
            // the localized unknown text instead, so a string is still returned.
            try {
                final PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
                sb.append(app.getString(R.string.app_version_title)).append(" ").append(pi.versionName);
            } catch (Exception ignore) {
                sb.append(app.getString(R.string.app_version_title)).append(" ")
                        .append(app.getString(R.string.common_unknown));
            }
            return sb.toString();
        }
        return null;
    }
}
