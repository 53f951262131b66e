package org.melvario.ui;

/**
 * Declares two no-argument callbacks, onShow and onHide, that implementers must provide.
 */
public interface ShowHideCallback {
    void onShow();

    void onHide();
}
