/*
 * Navigation actions on a web view: reload, plus checks for and moves through history backward and
 * forward.
 */
package com.melvario.yomemory.common.ui.html;

public interface WebNavigator {
    void reload();

    boolean canGoBack();

    void goBack();

    boolean canGoForward();

    void goForward();
}
