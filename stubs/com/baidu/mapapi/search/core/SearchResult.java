package com.baidu.mapapi.search.core;

/**
 * Stand-in for the Baidu map SDK's search answer (the SDK's search servers are not rebuilt here).
 */
public class SearchResult {

    public ERRORNO error = ERRORNO.NO_ERROR;

    public enum ERRORNO {
        NO_ERROR, RESULT_NOT_FOUND, NETWORK_ERROR, SEARCH_SERVER_INTERNAL_ERROR
    }
}
