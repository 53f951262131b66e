package com.melvario.yomemory.common.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * post some events during service work.
 *
 * @param <M> model.
 */
public class ProgressEvent<S extends FileStatus, M extends FileTaskState<S>> {

    private final EventType type;
    private final M model;
    /**
     * error may be null; BaseFileService posts ALL_FINISH without one.
     */
    private Throwable error;

    ProgressEvent(@NonNull EventType type, @NonNull M model, @Nullable Throwable error) {
        this.type = type;
        this.model = model;
        this.error = error;
    }

    public EventType getType() {
        return type;
    }

    public M getModel() {
        return model;
    }

    public enum EventType {
        /**
         * PROCESS is posted for per-file progress updates, such as a change of process state.
         */
        PROCESS,
        /**
         * begin of file task
         */
        FILE_BEGIN,
        /**
         * file task success
         */
        FILE_SUCCESS,
        /**
         * file task fail
         */
        FILE_FAILED,
        /**
         * all task finished.
         */
        ALL_FINISH
    }

}
