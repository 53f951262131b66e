/*
 * Shared base for pick pages that holds the controller and host given at construction. Subclasses
 * reach the page model through the controller.
 */
package com.melvario.yomemory.common.book.ui.filter;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.app.YomController;

import org.melvario.mvc.FragmentView;

public abstract class PickPageBase<M extends PageBase & PickSource, C extends YomController<M, ? extends FragmentView<M>>> {

    @NonNull
    protected final PickHost host;

    @NonNull
    protected final C controller;

    public PickPageBase(@NonNull C controller, @NonNull PickHost host) {
        this.controller = controller;
        this.host = host;
    }

}
