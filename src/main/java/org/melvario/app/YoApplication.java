/*
 * Abstract application that stores itself in a static field when constructed, so getInstance gives
 * global access; subclasses supply the server url, the version name and a config dispatcher.
 */
package org.melvario.app;

import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;

import org.melvario.util.ChangeDispatcher;

public abstract class YoApplication extends MultiDexApplication {
    private static YoApplication instance;

    protected YoApplication() {
        instance = this;
    }

    public static YoApplication getInstance() {
        return instance;
    }

    @NonNull
    public abstract String getServerUrl();

    @NonNull
    public abstract String getVersionName();

    public abstract ChangeDispatcher getConfig();
}
