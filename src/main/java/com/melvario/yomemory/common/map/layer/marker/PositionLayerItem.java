/*
 * Marker for a bare position with attached data, always typed ObjectType.UNKNOWN; the Builder
 * makes one with string data as the title and the default place icon.
 */
package com.melvario.yomemory.common.map.layer.marker;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;

import java.io.Serializable;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.ObjectType;
import org.melvario.location.Position3D;

/**
 * Position Layer Item
 */
public class PositionLayerItem<D extends Serializable> extends MarkerLayerItem<ObjectType, D> {

    public PositionLayerItem(@NonNull D data, @NonNull Position3D position, @NonNull DrawableDescriptor icon,
                             boolean selectable) {
        super(ObjectType.UNKNOWN, data, position, icon, selectable);
    }

    public static DrawableDescriptor createDefaultIcon() {
        return DrawableDescriptor.fromResource(R.drawable.ic_place_color_36dp);
    }

    @NonNull
    @Override
    public String getKeySuffix() {
        return getData() + "@" + getPosition().getLongitude() + ","
                + getPosition().getLatitude();
    }

    public static final class Builder {
        @NonNull
        private String title;
        @NonNull
        private DrawableDescriptor icon;
        private boolean selected;
        private Position3D position;

        /**
         * Title and icon have defaults; position has none and must be set before build.
         */
        public Builder() {
            title = "";
            icon = createDefaultIcon();
        }

        @NonNull
        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        @NonNull
        public Builder setPosition(@NonNull Position3D position) {
            this.position = position;
            return this;
        }

        public PositionLayerItem build() {
            // A missing position fails fast with IllegalStateException instead of producing a
            // marker without coordinates.
            if (position == null)
                throw new IllegalStateException("PositionLayerItem position not set");
            return new PositionLayerItem<>(title, position, icon, selected);
        }
    }
}
