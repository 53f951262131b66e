/*
 * Model base that holds a load status together with an optional status title, description and
 * image, a lazily created Bundle of extras and a fixed inner-show flag. setStatus and the
 * three-argument setState both delegate to the four-argument setState, which overwrites all three
 * status extras, so a plain status change clears them. The URL and boolean constructors start in
 * NEED_LOAD.
 */
package org.melvario.mvc;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.util.ObjectUtils;

/**
 * 具有加载管理的模型基类.
 * 模型状态，文字消息等属性的承载者.
 *
 */
abstract public class StatefulModel extends AbstractModel {
    /**
     * URL地址在其他页面内显示参数.
     */
    public static final String PARAM_INNER_SHOW = "inner_show_in_other_page";
    /**
     * 额外参数.
     */
    private Bundle extras = null;
    /**
     * Redirect Page flag!
     */
    private final boolean innerShow;

    /**
     * 状态消息内容.
     */
    @Nullable
    private Message2 statusTitle;
    /**
     * 状态描述.
     */
    @Nullable
    private Message2 statusDescription;
    /**
     * 状态图片描述.
     */
    private DrawableDescriptor statusImage;

    /**
     * Construct Model
     *
     * @param defaultUrl default url
     */
    protected StatefulModel(@Nullable final Uri defaultUrl) {
        if (defaultUrl == null) {
            innerShow = false;
        } else {
            // Only the inner_show_in_other_page query parameter matters; getQueryParameter returns
            // null when it is absent, and ObjectUtils.isEmpty judges the value.
            innerShow = !ObjectUtils.isEmpty(defaultUrl
                    .getQueryParameter(PARAM_INNER_SHOW));
        }
        setStatus(LoadState.NEED_LOAD);
    }

    /**
     * Copy Constructor.
     *
     * @param model other model
     */
    protected StatefulModel(@NonNull final StatefulModel model) {
        // This constructor does not set NEED_LOAD, leaving status to the AbstractModel copy
        // constructor, and the status title, description and image are not copied.
        super(model);
        innerShow = model.innerShow;
        this.mergeExtras(model.getExtras());
    }

    protected StatefulModel(final boolean innerShow) {
        super();
        this.innerShow = innerShow;
        setStatus(LoadState.NEED_LOAD);

    }

    /**
     * 获取额外消息.
     *
     * @return 额外参数包.
     */
    @NonNull
    public final Bundle getExtras() {
        // Built on first access; callers receive the live bundle, so edits to it change the model.
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    /**
     * 覆盖合并额外数据.
     *
     * @param newExtras 额外参数
     */
    public final void mergeExtras(@Nullable final Bundle newExtras) {
        if (newExtras != null) {
            // putAll overwrites keys already present, so on a conflict the incoming value wins.
            getExtras().putAll(newExtras);
        }
    }

    public boolean isInnerShow() {
        return innerShow;
    }

    @Nullable
    public Message2 getStatusTitle() {
        return statusTitle;
    }

    @Nullable
    public Message2 getStatusDescription() {
        return statusDescription;
    }

    @Nullable
    public DrawableDescriptor getStatusImage() {
        return statusImage;
    }

    /**
     * 设置模型状态.
     *
     * @param status 状态值.
     */
    @Override
    public final synchronized void setStatus(@NonNull final LoadState status) {
        this.setState(status, null, null);
    }

    public final synchronized void setState(@NonNull final LoadState status,
                                            @Nullable final Message2 statusTitle,
                                            @Nullable final Message2 statusDescription) {
        this.setState(status, statusTitle, statusDescription, null);
    }

    public final synchronized void setState(@NonNull final LoadState status,
                                            @Nullable final Message2 statusTitle,
                                            @Nullable final Message2 statusDescription,
                                            @Nullable final DrawableDescriptor statusImage) {
        // The base status is stored first, then the three extras, all while holding this model's
        // lock.
        super.setStatus(status);
        this.statusTitle = statusTitle;
        this.statusDescription = statusDescription;
        this.statusImage = statusImage;
    }


}
