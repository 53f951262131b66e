/*
 * Wraps one timed location as a temporary map marker item that always uses the purple place icon
 * and the fixed id -1.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.layer.marker.PositionLayerItem;

import org.melvario.location.TimedLocation;
import org.melvario.model.DrawableDescriptor;

/**
 * 在GPS信息详情地图中使用的临时标注点
 */
public class AddMarkerLayer extends PositionLayerItem<Integer> {
    public static final DrawableDescriptor placeIcon =
            DrawableDescriptor.fromResource(R.drawable.ic_place_purple_24dp);

    public AddMarkerLayer(@NonNull TimedLocation p) {
        super(-1, p, placeIcon, false);
    }

    @NonNull
    @Override
    public String getKeySuffix() {
        // Prefixing with "add/" keeps these keys apart from the "split/" keys of split markers.
        return "add/" + super.getData();
    }
}
