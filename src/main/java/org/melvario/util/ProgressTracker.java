package org.melvario.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Progress of a job made of steps: each step reports its own progress under its key, and the
 * tracker's progress counts the steps finished.
 */
public class ProgressTracker<K, V> extends Progress<K> {

    private final Set<V> keys = new LinkedHashSet<>();
    private final Set<V> finished = new LinkedHashSet<>();
    @Nullable
    private Progress<V> lastUpdate;

    public ProgressTracker(@Nullable K key, long max) {
        super(key, max, 0L);
    }

    public ProgressTracker(@Nullable K key, long max, long progress, @Nullable String message) {
        super(key, max, progress, message);
    }

    /**
     * Reports the progress of step stepKey; a key not seen before begins a new step.
     */
    public void updateProgress(@Nullable V stepKey, long stepMax, long stepProgress, @Nullable String stepMessage) {
        keys.add(stepKey);
        this.lastUpdate = new Progress<>(stepKey, stepMax, stepProgress, stepMessage);
    }

    /**
     * Reports a step's own progress; a null message keeps the step's own message.
     */
    public void updateMessage(@Nullable String message, @NonNull Progress<V> step) {
        updateProgress(step.getKey(), step.getMax(), step.getProgress(),
                message == null ? step.getMessage() : message);
    }

    /**
     * Reports the progress of step stepKey, titled label; a null message shows the label.
     */
    public void updateProgressMessage(@Nullable String label, @Nullable V stepKey, long stepMax,
                                      long stepProgress, @Nullable String message) {
        updateProgress(stepKey, stepMax, stepProgress, message == null ? label : message);
    }

    /**
     * Marks step stepKey finished.
     */
    public void refresh(@Nullable V stepKey) {
        keys.add(stepKey);
        finished.add(stepKey);
        this.progress = Math.min(max, finished.size());
    }

    /**
     * Marks the whole job finished: progress reaches max.
     */
    public void refreshAll() {
        finished.addAll(keys);
        this.progress = max;
    }

    /**
     * The keys of the steps begun so far, in order.
     */
    @NonNull
    public Set<V> getKeys() {
        return keys;
    }

    /**
     * The latest step report, null before any.
     */
    @Nullable
    public Progress<V> getLastUpdate() {
        return lastUpdate;
    }
}
