package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu map SDK's geocoding answer (the SDK's servers are not rebuilt here).
 */
public class GeoCodeResult extends SearchResult {
}
