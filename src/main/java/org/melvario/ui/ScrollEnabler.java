/*
 * Keeps target enabled only while scrollSource sits at its scroll origin on the watched axes, and
 * rechecks this on each scroll change that target's ViewTreeObserver reports. attach picks the
 * axes and registers the listener; detach unregisters it and re-enables target.
 */
package org.melvario.ui;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 纵向滚动控件，在控件位于最上端时时才启用，否则关闭； <br/>
 * 或横向滚动控件，在控件位于最左端时才启用，否则关闭；
 * <p/>
 * 启用时在 target 的 ViewTreeObserver 上注册监听 {@link ViewTreeObserver.OnScrollChangedListener}
 */
public class ScrollEnabler implements ViewTreeObserver.OnScrollChangedListener {

    @NonNull
    private final View target;
    
    @NonNull
    private final View scrollSource;

    
    private boolean scrollXEnabled = false;
    private boolean scrollYEnabled = false;

    public ScrollEnabler(@NonNull View target, @NonNull View scrollSource) {
        this.target = target;
        this.scrollSource = scrollSource;
    }

    @Override
    public void onScrollChanged() {
        // When no axis is watched, target is just kept enabled.
        if (!(scrollXEnabled || scrollYEnabled)) {
            target.setEnabled(true);
            return;
        }
        boolean topOrLeftMost = (scrollSource.getScrollX() == 0);
        boolean topOrTopMost = (scrollSource.getScrollY() == 0);
        boolean enable;
        // With both axes watched, both offsets must be 0; the expression below would accept either
        // one. Example: attach(false, true) with scrollY 40 disables target, and scrolling back to
        // 0 enables it again.
        if (scrollXEnabled && scrollYEnabled) {
            enable = topOrLeftMost && topOrTopMost;
        } else {
            enable = (scrollXEnabled && topOrLeftMost) || (scrollYEnabled && topOrTopMost);
        }
        target.setEnabled(enable);
    }

    public void enable() {
        attach(true, true);
    }

    /**
     * @param scrollXEnabled 是否启用 x轴滚动 scroll left
     * @param scrollYEnabled 是否启用 y轴滚动 scroll top
     */
    public void attach(boolean scrollXEnabled, boolean scrollYEnabled) {

        this.scrollXEnabled = scrollXEnabled;
        this.scrollYEnabled = scrollYEnabled;
        // Nothing is evaluated here, so target keeps its current enabled state until the next
        // scroll change.
        ViewTreeObserver vto = target.getViewTreeObserver();
        vto.addOnScrollChangedListener(this);
    }

    public void detach() {
        this.scrollXEnabled = false;
        this.scrollYEnabled = false;
        ViewTreeObserver vto = target.getViewTreeObserver();
        vto.removeOnScrollChangedListener(this);
        target.setEnabled(true);
    }
}
