package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's text label (the SDK is a renderer and is not rebuilt here).
 */
public final class Text extends Overlay {

    String text;
    LatLng position;
    int bgColor;
    int fontColor;
    int fontSize;

    public String getText() {
        return text;
    }

    public LatLng getPosition() {
        return position;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }
}
