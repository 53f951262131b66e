/*
 * Controller-side contract tying a model to the host view it creates, plus a name and activity
 * access.
 */
package org.melvario.mvc;

import org.melvario.ui.ActivityProvider;

/**
 * 模型视图器.
 * 概念：视图是模型场景的一个抽象.
 *
 */
public interface ModelView<M extends Model, V extends ModelHost<M>>
        extends
        ModelProvider<M>,
        Named,
        ActivityProvider {

    /**
     * 获取布局视图.
     *
     * @return 布局视图.
     */
    V createMvcView();

    @Override
    M getModel();
}
