/*
 * Lets the pick adapter ask its owner to refresh after a selection change.
 */
package com.melvario.yomemory.common.ui.pick;

import org.melvario.mvc.Marker2;

public interface PickController<K, M extends PickSelection<K>> extends Marker2 {
    void notifyChanged();
}
