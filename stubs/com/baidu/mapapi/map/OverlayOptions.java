package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's overlay options (the SDK is not rebuilt here): each kind builds
 * its overlay.
 */
public abstract class OverlayOptions {

    int zIndex;

    abstract Overlay createOverlay();
}
