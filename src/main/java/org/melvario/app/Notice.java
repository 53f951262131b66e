/*
 * Serializable holder for a title, message and url, read through getters; no code here assigns
 * them.
 */
package org.melvario.app;

import java.io.Serializable;

public class Notice implements Serializable {

    private String title;
    private String message;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
