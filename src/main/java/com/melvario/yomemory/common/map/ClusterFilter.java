/*
 * Tests one timed map position and answers whether it is accepted.
 */
package com.melvario.yomemory.common.map;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.position.TimedMapPosition;

public interface ClusterFilter {

    boolean accept(@NonNull TimedMapPosition position);
}
