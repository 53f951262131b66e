package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's logo corners (the SDK is not rebuilt here).
 */
public enum LogoPosition {
    logoPostionleftBottom, logoPostionleftTop, logoPostionCenterBottom, logoPostionCenterTop,
    logoPostionRightBottom, logoPostionRightTop
}
