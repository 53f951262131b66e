/*
 * Serializable description of a tip button: a title, an optional message and URL, and a request
 * code carried unchanged to the click callback with the action.
 */
package org.melvario.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

import org.melvario.app.Notice;
import org.melvario.model.Message2;

public class TipAction implements Serializable {
    private Message2 title;
    private Message2 message;
    private String url;
    private int requestCode;

    public TipAction(@NonNull Notice notice) {
        // A Notice maps through the String constructor, each text wrapped by Message2.of, with
        // request code 0.
        this(notice.getTitle(), notice.getMessage(), notice.getUrl(), 0);
    }

    public TipAction(@NonNull String title, @NonNull String message,
                     @NonNull String url, int requestCode) {
        this(Message2.of(title), Message2.of(message), url, requestCode);
    }

    public TipAction(@NonNull Message2 title, @Nullable Message2 message,
                     @Nullable String url, int requestCode) {
        this.title = title;
        this.message = message;
        this.url = url;
        this.requestCode = requestCode;
    }

    public Message2 getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getRequestCode() {
        return requestCode;
    }

}
