/*
 * View-component model that starts in NORMAL status, needing no load, and keeps a resettable flag
 * for whether its view was destroyed.
 */
package org.melvario.mvc;

/**
 * 视图模型.
 *
 */
abstract public class ViewModel extends AbstractModel {
    /**
     * 视图死亡标记.
     */
    private boolean viewDestroyed = false;

    public ViewModel() {
        super.setStatus(LoadState.NORMAL);
    }

    public final boolean isViewDestroyed() {
        return viewDestroyed;
    }

    public final void markViewDestroyed() {
        viewDestroyed = true;
    }

    public void clearViewDestroyed() {
        viewDestroyed = false;
    }
}
