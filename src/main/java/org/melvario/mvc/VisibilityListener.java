package org.melvario.mvc;

/**
 * 更新可视性监听.
 *
 */
public interface VisibilityListener {

    /**
     * 可视变化回调.
     *
     * @param visible 是否可视.
     */
    void onVisibilityChanged(boolean visible);
}
