package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK's text label (the SDK is a renderer and is not rebuilt here).
 */
public final class Text extends MapObject {

    private final String text;
    private final LatLng position;
    private final int backgroundColor;
    private final int fontColor;
    private final int fontSize;

    public Text(TextOptions options) {
        this.text = options.text;
        this.position = options.position;
        this.backgroundColor = options.backgroundColor;
        this.fontColor = options.fontColor;
        this.fontSize = options.fontSize;
    }

    public String getText() {
        return text;
    }

    public LatLng getPosition() {
        return position;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }
}
