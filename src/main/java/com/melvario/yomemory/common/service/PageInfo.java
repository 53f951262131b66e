/*
 * Serializable holder for a page's URL, title, MIME type, expiry value and digest; of these, only
 * the URL, title and digest have getters.
 */
package com.melvario.yomemory.common.service;

import java.io.Serializable;

import org.melvario.g.signature.Digest;

public class PageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;

    private String title;

    private String mimeType;

    private long expireDate;

    private Digest digestInfo;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public Digest getDigestInfo() {
        return digestInfo;
    }
}
