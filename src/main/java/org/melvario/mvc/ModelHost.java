/*
 * Host side of a model: provides a non-null model, an activity and views, and a nullable owning
 * ModelView typed on the same model.
 */
package org.melvario.mvc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.ui.ActivityProvider;
import org.melvario.ui.ViewCreator;

/**
 * 模型视图
 * 概念：视图是模型场景的一个抽象.
 *
 */
public interface ModelHost<M extends Model>
        extends ModelProvider<M>, ActivityProvider, ViewCreator {


    /**
     * 获取模型（不能为空）.
     *
     * @return 非空模型.
     */
    @Override
    @NonNull
    M getModel();

    @Nullable
    <OWNER extends ModelView<M, ?>> OWNER getOwner();
}
