/*
 * Cache lifetimes; the names form cache names such as "net.json.SESSION".
 */
package org.melvario.net;

public enum CacheMode {
    NONE, SESSION, LONG;
}
