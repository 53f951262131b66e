package com.melvario.yomemory.common.book.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.FragmentFactory;

/**
 * 参数创建器,用于创建参数的基本接口
 */
public interface ArgumentsBuilder {
    /**
     * 创建参数
     * @param request 需创建参数的请求
     * @return 新创建的参数
     */
    Bundle createArguments(@NonNull FragmentFactory.FragmentRequest request);
}
