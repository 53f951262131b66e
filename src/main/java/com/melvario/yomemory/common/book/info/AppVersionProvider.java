/*
 * Builds a display string for the app version from the package's own PackageInfo, for the keys
 * "version_code" and "version_name"; any other key gives null. Resources and package data are
 * taken from the Application argument, and both keys start with the app version title.
 */
package com.melvario.yomemory.common.book.info;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;

public class AppVersionProvider implements InfoProvider<Application> {

    @Override
    @Nullable
    public String resolve(@NonNull Context context, @NonNull Application app, @NonNull String key) {
        // Each call repeats the package lookup.
        final StringBuilder sb = new StringBuilder();
        final PackageManager pm = app.getPackageManager();
        PackageInfo pi;
        // Looks up PackageInfo with no flags; any failure is caught and leaves pi null, so both
        // key branches fall back to the unknown text.
        try {
            pi = pm.getPackageInfo(app.getPackageName(), 0);
        } catch (Exception ignore) {
            pi = null;
        }
        // Gives the title plus " v" and the numeric code, e.g. title then " v12", or the title
        // then the unknown string when lookup failed.
        if ("version_code".equals(key)) {
            sb.append(app.getString(R.string.app_version_title));
            if (pi != null) {
                sb.append(" v").append(pi.versionCode);
            } else {
                sb.append(" ").append(app.getString(R.string.common_unknown));
            }
            return sb.toString();
        }
        // Same shape as the code branch, but the version name follows a plain space with no "v".
        if ("version_name".equals(key)) {
            sb.append(app.getString(R.string.app_version_title));
            if (pi != null) {
                sb.append(" ").append(pi.versionName);
            } else {
                sb.append(" ").append(app.getString(R.string.common_unknown));
            }
            return sb.toString();
        }
        return null;
    }
}
