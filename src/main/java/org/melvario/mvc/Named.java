package org.melvario.mvc;

import android.support.annotation.NonNull;

/**
 * 独立命名接口.
 *
 */
public interface Named {
    /**
     * 标记的简短名字.
     *
     * @return 标记名.
     */
    @NonNull
    String getName();
}
