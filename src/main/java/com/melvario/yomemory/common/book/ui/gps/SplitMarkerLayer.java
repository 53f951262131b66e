/*
 * Temporary red marker for one point of a track, identified by that point's index.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.map.layer.marker.PositionLayerItem;

import org.melvario.location.Position3D;
import org.melvario.model.DrawableDescriptor;

/**
 * 在GPS信息详情地图中使用的临时切分标注点
 */
public class SplitMarkerLayer extends PositionLayerItem<Integer> {

    public static final DrawableDescriptor icon4 =
            DrawableDescriptor.fromResource(R.drawable.ic_place_red_24dp);

    public SplitMarkerLayer(@NonNull Integer id, @NonNull Position3D p) {
        super(id, p, icon4, false);
    }

    /**
     * Reads latitude, longitude and altitude at the index; for index 5 the marker id is 5 and its
     * position is the track's sixth point.
     */
    public static SplitMarkerLayer ofPoint(int index, @NonNull TrackData trackData) {
        final Position3D p = new Position3D(trackData.getLatitude(index),
                trackData.getLongitude(index), trackData.getAltitude(index));
        return new SplitMarkerLayer(index, p);
    }

    @NonNull
    @Override
    public String getKeySuffix() {
        // The "split/" prefix keeps these keys apart from the "add/" keys of added markers.
        return "split/" + super.getData();
    }
}
