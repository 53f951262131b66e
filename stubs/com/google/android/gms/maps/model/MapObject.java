package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Part of the Google Maps SDK stand-in (the SDK is a renderer and is not rebuilt here): what markers,
 * polylines and texts share, an object on the map's overlay list with its visibility, z index and
 * tag.
 */
public abstract class MapObject {

    private List<MapObject> owner;
    private boolean visible = true;
    private float zIndex;
    private Object tag;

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

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
