package org.melvario.util;

/**
 * The thread a callback runs on: MAIN is the UI thread, ASYNC a new background thread.
 */
public enum ThreadMode2 {
    MAIN,
    ASYNC
}
