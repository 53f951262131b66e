package com.amap.api.maps.model;

import java.util.List;

/**
 * Part of the AMap SDK stand-in (the SDK is a renderer and is not rebuilt here): what markers,
 * polylines and texts share, an object on the map's overlay list with its visibility, z index and
 * attached object.
 */
public abstract class MapObject {

    private List<MapObject> owner;
    private boolean visible = true;
    private float zIndex;
    private Object object;

    /** Puts this object on the given overlay list; remove() takes it off again. */
    public void attachTo(List<MapObject> owner) {
        this.owner = owner;
        owner.add(this);
    }

    public void remove() {
        if (owner != null) {
            owner.remove(this);
            owner = null;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
