/*
 * Server endpoint given as protocol, host and port, from which JsonLoader builds every request
 * URL. The constructor rejects an empty protocol or host. It is also an ObjectType under the
 * "server" type name, with the host passed to ObjectType for both of its name arguments.
 */
package org.melvario.net;

import android.support.annotation.NonNull;

import org.melvario.model.ObjectType;
import org.melvario.util.ObjectUtils;

public class ServerConfig extends ObjectType {

    public static final String TYPE_NAME = "server";

    private String protocal;
    private String host;
    /**
     * UrlBuilder leaves the port out of the URL when it is 80 or not positive.
     */
    private int port;

    public ServerConfig(@NonNull String protocal, @NonNull String host, int port) {
        // Java requires super first, so ObjectType receives the host before the emptiness checks
        // below can reject it.
        super(TYPE_NAME, host, host);

        if (ObjectUtils.isEmpty(protocal)) {
            throw new IllegalArgumentException("Url protocol not allow empty");
        }
        if (ObjectUtils.isEmpty(host)) {
            throw new IllegalArgumentException("Url host not allow empty");
        }

        this.protocal = protocal;
        this.host = host;
        this.port = port;
    }

    public String getProtocol() {
        return protocal;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
