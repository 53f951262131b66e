package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK's text options (the SDK is not rebuilt here).
 */
public final class TextOptions {

    String text;
    LatLng position;
    int backgroundColor;
    int fontColor = 0xff000000;
    int fontSize = 20;

    public TextOptions text(String text) {
        this.text = text;
        return this;
    }

    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public TextOptions backgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public TextOptions fontColor(int color) {
        this.fontColor = color;
        return this;
    }

    public TextOptions fontSize(int size) {
        this.fontSize = size;
        return this;
    }
}
