/*
 * Gives access to an object's ViewRegistry, as YoActivity does for itself.
 */
package org.melvario.app;

public interface ViewRegistryHolder {

    ViewRegistry getViewRegistry();
}
