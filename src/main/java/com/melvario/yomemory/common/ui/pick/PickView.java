/*
 * Base view for pick pages, exposing its model as the pick selection required by PickItem.
 */
package com.melvario.yomemory.common.ui.pick;

import android.support.annotation.NonNull;

import org.melvario.mvc.FragmentView;

public abstract class PickView<K, M extends PickModel<K>> extends FragmentView<M>
        implements PickItem<K, M> {
    protected PickView(AbstractPickPage<K, M, ?> controller) {
        super(controller);
    }

    @NonNull
    @Override
    public M getPickSelection() {
        return super.getModel();
    }
}
