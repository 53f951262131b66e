/*
 * Eager singleton whose five native methods return strings and longs; every value comes from the
 * linked native library.
 */
package com.melvario.yomemory.ndk;

public class Cutil {

    private static final Cutil instance = new Cutil();

    private Cutil() {

    }

    public static Cutil getInstance() {
        return instance;
    }

    public native String getAppName();

    public native String getPublicKey();

    public native String getWorkDir();

    public native long getSystemAuthorGid();

    public native long getLocalAuthorGid();

}
