/*
 * Serializable holder of a URL's path, fragment and ordered query arguments, filled by UrlBuilder
 * and by JsonLoader callers. JsonLoader also passes it back to listeners as the request's tag. The
 * LinkedHashMap keeps arguments in insertion order, which keeps generated URLs and cache keys
 * stable.
 */
package org.melvario.net;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlParams implements Serializable {

    private Map<String, Object> args = new LinkedHashMap<String, Object>();
    private String path;
    private String fragment;

    @NonNull
    public final UrlParams setPath(@Nullable String path) {
        this.path = path;
        return this;
    }

    @NonNull
    public final UrlParams setFragment(@NonNull String fragment) {
        this.fragment = fragment;
        return this;
    }

    @NonNull
    public final UrlParams putArg(@Nullable String key, @Nullable Object value) {
        // A null key is ignored.
        if (null == key) {
            return this;
        }

        // A null value removes the key, so putArg(key, null) clears an earlier argument.
        if (null == value) {
            this.args.remove(key);
            return this;
        }

        this.args.put(key, value);
        return this;
    }

    public final UrlParams putAllArgs(@NonNull Map<String, Object> args) {
        // Entries are copied as they are, including null values, which bypasses putArg's removal
        // rule.
        this.args.putAll(args);
        return this;
    }

    @NonNull
    public final UrlParams putBundle(@Nullable Bundle params) {
        if (null != params) {
            for (String key : params.keySet()) {
                // Bundle values are stored unfiltered, null included, overwriting earlier
                // arguments with the same key.
                this.args.put(key, params.get(key));
            }
        }

        return this;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getFragment() {
        return this.fragment;
    }

    /**
     * Returns the live map, so changes made through it alter these params and every URL built from
     * them later.
     */
    public final Map<String, Object> getArgs() {
        return this.args;
    }
}
