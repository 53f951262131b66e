package com.melvario.yomemory.common.ui.pick;

import org.melvario.ui.ActivityProvider;

/**
 * Adapter item that exposes the shared selection model through getModel3.
 */
public interface PickItem<K, M extends PickSelection<K>> extends ActivityProvider {
    M getModel3();
}
