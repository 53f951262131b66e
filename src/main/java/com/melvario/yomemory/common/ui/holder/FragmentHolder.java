/*
 * Pairs a fragment controller with an active flag. Both are fixed at construction, so a change to
 * either one needs a new holder instance.
 */
package com.melvario.yomemory.common.ui.holder;

import org.melvario.mvc.FragmentController;

public class FragmentHolder {
    private final boolean         active;
    private final FragmentController controller;

    public FragmentHolder(FragmentController controller, boolean active) {
        this.controller = controller;
        this.active = active;
    }

    public FragmentController getController() {
        return controller;
    }

    public boolean isActive() {
        return active;
    }
}
