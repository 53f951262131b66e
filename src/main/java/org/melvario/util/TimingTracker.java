package org.melvario.util;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.melvario.mvc.Named;

/**
 * 计时: 用于跟踪某个过程的耗时时间
 */
public class TimingTracker {
    static class TimedEntry {
        private final String name;
        private final long startTime;
        private long lastTime;

        private TimedEntry(final String name) {
            this.name = name;
            startTime = System.currentTimeMillis();
            lastTime = this.startTime;
        }
    }

    private LinkedList<TimedEntry> entries = new LinkedList<>();
    private final WeakReference<Named> owner;

    public TimingTracker(final Named owner) {
        this.owner = new WeakReference<>(owner);
    }

    public void start(final String name) {
        try {
            entries.add(new TimedEntry(name));
        } catch (final Throwable e) {
            // failures while recording are ignored
        }
    }

    public void stop(final String name) {
    }

    public void reset(final String name) {
    }
}
