/*
 * Fields are protected so that subclasses such as ProgressTracker can move progress in place.
 * Values are stored as given, and progress is not checked against max.
 */
package org.melvario.util;

import android.support.annotation.Nullable;

/**
 * One report of a job's progress: which item (key), how far (progress of max) and an optional
 * message.
 */
public class Progress<K> {

    @Nullable
    protected K key;
    protected long max;
    protected long progress;
    @Nullable
    protected String message;

    public Progress(@Nullable K key, long max, long progress) {
        this(key, max, progress, null);
    }

    public Progress(@Nullable K key, long max, long progress, @Nullable String message) {
        this.key = key;
        this.max = max;
        this.progress = progress;
        this.message = message;
    }

    @Nullable
    public K getKey() {
        return key;
    }

    public long getMax() {
        return max;
    }

    public long getProgress() {
        return progress;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The message part is left out when null, giving Progress{a: 3/10}.
        return "Progress{" + key + ": " + progress + "/" + max + (message == null ? "" : ", " + message) + "}";
    }
}
