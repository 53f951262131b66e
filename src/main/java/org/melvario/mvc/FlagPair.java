/*
 * Holds two boolean switches that start off; the first can be enabled and disabled, the second
 * enabled.
 */
package org.melvario.mvc;

/**
 * 两个开关标记.
 *
 */
public class FlagPair {
    private boolean first = false;
    private boolean second = false;

    public boolean isFirst() {
        return first;
    }

    public void enableFirst() {
        first = true;
    }

    public void disableFirst() {
        first = false;
    }

    public boolean isSecond() {
        return second;
    }

    public void enableSecond() {
        second = true;
    }
}
