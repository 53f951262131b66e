/*
 * Measures elapsed time for named steps and writes it to the debug log under the owner's name. The
 * entries form a stack: start pushes one, mark reports the time since the newest entry's last
 * mark, and stop or reset removes the newest entry with a given name. Output goes through
 * LogUtil.debug, so nothing is written unless LogUtil is enabled.
 */
package org.melvario.util;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.melvario.mvc.Named;

import android.support.annotation.Nullable;

/**
 * 计时: 用于跟踪某个过程的耗时时间
 */
public class TimingTracker {
    static class TimedEntry {
        private final String name;
        private final long startTime;
        /**
         * Each mark moves this forward, while startTime stays fixed for the total that stop logs.
         */
        private long lastTime;

        private TimedEntry(final String name) {
            this.name = name;
            startTime = System.currentTimeMillis();
            lastTime = this.startTime;
        }
    }

    private LinkedList<TimedEntry> entries = new LinkedList<>();
    /**
     * Held weakly so that the tracker does not keep its owner alive; once the owner is collected,
     * log lines use the tag TimingTracker.
     */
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

    /**
     * Logs the time since the last mark (or the start) of the newest running entry.
     */
    public void mark(final String step) {
        final TimedEntry entry = entries.peekLast();
        if (entry == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Example: start("load") at 1000 ms, then mark("parse") at 1040 logs "load.parse: 40ms", a
        // second mark at 1100 logs 60ms, and stop("load") at 1120 logs "load took 120ms".
        log(entry.name + "." + step + ": " + (now - entry.lastTime) + "ms");
        entry.lastTime = now;
    }

    /**
     * Logs the total time of the named entry and ends it.
     */
    public void stop(final String name) {
        final TimedEntry entry = remove(name);
        if (entry != null) {
            log(name + " took " + (System.currentTimeMillis() - entry.startTime) + "ms");
        }
    }

    /**
     * Drops the named entry without logging.
     */
    public void reset(final String name) {
        remove(name);
    }

    @Nullable
    private TimedEntry remove(final String name) {
        // The search starts from the newest end, so when names repeat, the most recently started
        // entry is removed.
        for (java.util.Iterator<TimedEntry> it = entries.descendingIterator(); it.hasNext(); ) {
            final TimedEntry entry = it.next();
            if (entry.name.equals(name)) {
                it.remove();
                return entry;
            }
        }
        return null;
    }

    private void log(final String text) {
        final Named named = owner.get();
        LogUtil.debug(named == null ? "TimingTracker" : named.getName(), text, null);
    }
}
