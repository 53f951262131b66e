/*
 * Builds a URI from protocol, host, port and a UrlParams holding path, fragment and query
 * arguments; setters return this for chaining. toUri assembles a base string, lets android.net.Uri
 * parse it, then appends each argument as a query parameter in insertion order. JsonLoader uses
 * the result both as request URL and cache key, so equal inputs yield equal strings.
 */
package org.melvario.net;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

import org.melvario.util.ObjectUtils;

public final class UrlBuilder implements Cloneable {

    private String protocal;
    private String host;
    private int port;
    @NonNull
    private UrlParams params = new UrlParams();

    @Override
    public Object clone() {
        // Delegating to copy instead of super.clone gives the clone its own argument map.
        return this.copy();
    }

    /**
     * Protocol and host stay null until setProtocol and setHost are called.
     */
    public UrlBuilder() {
    }

    public UrlBuilder(@NonNull String protocal, @NonNull String host, int port) {
        if (ObjectUtils.isEmpty(protocal)) {
            throw new IllegalArgumentException("Url protocal not allow empty");
        }
        if (ObjectUtils.isEmpty(host)) {
            throw new IllegalArgumentException("Url host not allow empty");
        }

        this.protocal = protocal;
        this.host = host;
        this.port = port;
    }

    /**
     * This copying constructor skips the emptiness checks. It copies the arguments into the new
     * UrlParams map, so later additions to either builder do not affect the other, though the
     * argument values themselves are shared.
     */
    private UrlBuilder(@NonNull String protocal, @NonNull String host, int port, String path, String fragment, @Nullable Map<String, Object> parameters) {
        this.protocal = protocal;
        this.host = host;
        this.port = port;

        params.setPath(path);
        params.setFragment(fragment);
        if (null != parameters) {
            params.putAllArgs(parameters);
        }
    }

    public UrlBuilder(@NonNull String protocal, @NonNull String host) {
        // The default port 80 is then left out of the URI.
        this(protocal, host, 80);
    }

    public UrlBuilder setProtocol(@NonNull String protocal) {
        if (ObjectUtils.isEmpty(protocal)) {
            throw new IllegalArgumentException("Url protocal not allow empty");
        }

        this.protocal = protocal;
        return this;
    }

    /**
     * Unlike the constructor, no emptiness check is made here.
     */
    public UrlBuilder setHost(@NonNull String host) {
        this.host = host;
        return this;
    }

    @NonNull
    public final UrlBuilder setPath(@Nullable String path) {
        params.setPath(path);
        return this;
    }

    @NonNull
    public final UrlBuilder setFragment(@NonNull String fragment) {
        params.setFragment(fragment);
        return this;
    }

    @NonNull
    public final UrlBuilder addParam(@Nullable String key, @Nullable Object value) {
        params.putArg(key, value);
        return this;
    }

    @NonNull
    public final UrlBuilder addParams(@Nullable Bundle parameters) {
        params.putBundle(parameters);
        return this;
    }

    @NonNull
    public final Uri toUri() {
        String urlString = protocal + "://" + host;
        if (port > 0 && port != 80) {
            urlString += ":" + port;
        }
        StringBuilder url = new StringBuilder(urlString);
        if (!ObjectUtils.isEmpty(params.getPath())) {
            // A single slash is inserted unless the base already ends with one; the path itself is
            // not trimmed.
            if (!urlString.endsWith("/")) {
                url.append('/');
            }
            url.append(params.getPath());
        }
        if (!ObjectUtils.isEmpty(params.getFragment())) {
            url.append('#');
            url.append(params.getFragment());
        }

        Uri.Builder builder = Uri.parse(url.toString()).buildUpon();
        for (Map.Entry<String, Object> entry : params.getArgs().entrySet()) {
            // Values are converted with String.valueOf and encoded by appendQueryParameter; a null
            // value added through a Bundle becomes the text "null".
            builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }

        return builder.build();
    }

    @Override
    public String toString() {
        return this.toUri().toString();
    }

    public UrlBuilder copy() {
        return new UrlBuilder(protocal, host, port, params.getPath(), params.getFragment(), params.getArgs());
    }

}
