/*
 * Named host that can expose its current cluster filter, or null when there is none.
 */
package com.melvario.yomemory.common.map;

import android.support.annotation.Nullable;

import org.melvario.mvc.Named;

public interface MapViewHost extends Named {
    @Nullable
    public ClusterFilter getState();
}
