/*
 * Shared contract for models: serializable, cloneable and able to say whether it loads data, with
 * LoadState listing the load lifecycle. BaseEvent stamps each event with a sequence number, its
 * creation time in epoch milliseconds and a source label. ChangeEvent adds the changed attribute
 * code and the old and new values.
 */
package org.melvario.mvc;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 模型!
 *
 */
public interface Model extends Serializable, Cloneable {


    /**
     * 判定模型是否具备数据加载能力.
     *
     * @return true if model need load ability.
     */
    boolean isLoadable();

    /**
     * 模型加载状态.
     *
     */
    enum LoadState {
        /**
         * 无效状态.
         */
        INVALID,
        /**
         * 空状态.
         */
        EMPTY,
        /**
         * 普通状态.
         */
        NORMAL,
        /**
         * 触发加载状态.
         */
        NEED_LOAD,
        /**
         * Model 正在加载.
         */
        LOADING,
        /**
         * 本地加载数据失败.
         */
        LOAD_FAILED_LOCAL,
        /**
         * 网络加载数据失败.
         */
        LOAD_FAILED_NET;
    }


    /**
     * 模型基础事件.
     *
     */
    class BaseEvent implements Serializable {
        /**
         * 事件编号创建.
         */
        private static final AtomicInteger snCreator = new AtomicInteger();
        /**
         * 事件编号.
         */
        private final int sn;
        /**
         * 事件产生时间.
         */
        private final long eventTime;
        /**
         * 事件来源，其为数据来源的抽象.
         */
        private final String source;

        /**
         * 创建事件基类.
         *
         * @param source 事件来源.
         */
        public BaseEvent(final String source) {
            super();
            this.eventTime = System.currentTimeMillis();
            // getAndIncrement on one static counter gives each event a distinct number starting at
            // 0, even when events are built on several threads; after Integer.MAX_VALUE it wraps
            // to negative values.
            this.sn = snCreator.getAndIncrement();
            // A null source becomes the class name of stack frame 0, where the Throwable was
            // created; that frame is this constructor, so the label names the nested BaseEvent
            // class even while a ChangeEvent is being built.
            this.source = source == null
                    ? new Throwable().getStackTrace()[0].getClassName()
                    : source;
        }
    }

    /**
     * 模型数据变化事件.
     */
    class ChangeEvent<T> extends BaseEvent implements Serializable {

        /**
         * 全属性变化.
         */
        public static final int ATTRIBUTE_ALL = -1;
        /**
         * 状态标记.
         */
        public static final int ATTRIBUTE_STATUS = 0;
        /**
         * 未知数据来源.
         */
        public static final String SOURCE_UNKNOWN = "UNKNOWN";
        /**
         * 属性变化.
         */
        private final int attribute;

        /**
         * 变化前的值.
         */
        private final T oldValue;
        /**
         * 变化后的值.
         */
        private final T newValue;

        /**
         * 创建事件基类.
         *
         * @param source    事件来源.
         * @param attribute 变更属性标记.
         * @param oldValue  旧值，可以为空.
         * @param newValue  新值，不可以为空.
         */
        public ChangeEvent(final String source, final int attribute, final T oldValue, final T newValue) {
            super(source);
            this.attribute = attribute;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        /**
         * ATTRIBUTE_ALL (-1) marks a change to all attributes and ATTRIBUTE_STATUS (0) a status
         * change; no other codes are defined here.
         */
        public final int getAttribute() {
            return attribute;
        }

        public T getNewValue() {
            return newValue;
        }
    }

}
