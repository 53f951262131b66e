/*
 * Base for data layer items drawn as a marker: it adds a position, an icon, a fixed selectable
 * flag and a changeable selected flag to DataLayerItem, and leaves the key suffix to subclasses.
 */
package com.melvario.yomemory.common.map.layer.marker;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.layer.DataLayerItem;

import java.io.Serializable;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.ObjectType;
import org.melvario.model.TypeDescriptor;
import org.melvario.location.Position3D;

/**
 * Data layer item shown as a marker at a position
 */
public abstract class MarkerLayerItem<T extends TypeDescriptor, D extends Serializable>
        extends DataLayerItem<T, D> {

    /**
     * Shared placeholder with UNKNOWN type, empty data, NULL position and empty icon; it is not
     * selectable and its key suffix is empty.
     */
    public static final MarkerLayerItem EMPTY = new MarkerLayerItem<ObjectType, String>(ObjectType.UNKNOWN, "",
            Position3D.NULL, DrawableDescriptor.EMPTY, false) {
        @NonNull
        @Override
        public String getKeySuffix() {
            return "";
        }
    };
    private Position3D position;
    private DrawableDescriptor icon;
    /**
     * Fixed at construction; MarkerLayerFactory makes a cluster selectable only from a single item
     * with this flag set.
     */
    private boolean selectable;
    /**
     * Starts false and changes only through setSelected, which does not check selectable.
     */
    private boolean selected;

    public MarkerLayerItem(@NonNull T type, @NonNull D data, @NonNull Position3D position,
                           @NonNull DrawableDescriptor icon, boolean selectable) {
        super(type, data);
        this.position = position;
        this.icon = icon;
        this.selectable = selectable;
    }

    @NonNull
    public Position3D getPosition() {
        return position;
    }

    @NonNull
    public DrawableDescriptor getIcon() {
        return icon;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "MarkerLayerItem{" +
                "dataType=" + getType().getCode() +
                ", data=" + getData() +
                ", position=" + position +
                ", icon=" + icon +
                "} ";
    }
}
