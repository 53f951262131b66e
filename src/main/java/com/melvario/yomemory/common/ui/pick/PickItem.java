package com.melvario.yomemory.common.ui.pick;

import org.melvario.ui.ActivityProvider;

/**
 * Adapter item that exposes the shared selection model through getPickSelection.
 */
public interface PickItem<K, M extends PickSelection<K>> extends ActivityProvider {
    M getPickSelection();
}
