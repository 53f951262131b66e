/*
 * Exposes the RangeChecker that AnimatedFloat uses to scroll its host.
 */
package com.melvario.yomemory.common.ui;

public interface Ranged {
    RangeChecker getScroller();
}
