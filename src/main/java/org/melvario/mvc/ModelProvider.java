package org.melvario.mvc;

/**
 * 模型提供者接口.
 *
 * @param <M>  给定的模型.
 */
public interface ModelProvider<M extends Model> {

    /**
     * 获取模型.
     *
     * @return 模型实例对象.
     */
    M getModel();
}
