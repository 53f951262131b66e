/*
 * Shared state of a file task: the file list, a status per file, the source path, a stop flag and
 * the status of the file being processed. setCurrentStatus also stores that status under its file
 * in the map. setProcess changes only the current status. ProcessState is a set of named
 * ObjectType constants of type "FileProgress", and subclasses can add more states.
 */
package com.melvario.yomemory.common.service;

import android.support.annotation.NonNull;

import org.melvario.model.ObjectType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * file task state.
 */
public class FileTaskState<S extends FileStatus> implements Serializable {
    /**
     * files to process.
     */
    private final List<File> files;
    /**
     * Keyed by file, so setting a new status for the same file replaces the old entry; clearing
     * the current status leaves the map unchanged.
     */
    private final Map<File, S> statusMap = new HashMap<>();
    /**
     * path of file or directory.
     */
    public String path;
    /**
     * Volatile because it is set from another thread while the task loop reads it between files.
     */
    public volatile boolean stop = false;
    /**
     * current status
     */
    private volatile S currentStatus;

    protected FileTaskState(String path) {
        this.files = new ArrayList<>();
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getFileCount() {
        return files.size();
    }

    /**
     * Replaces the whole list with the elements of f, so later changes to f do not reach the
     * model.
     */
    public void setFiles(Collection<File> f) {
        synchronized (files) {
            files.clear();
            files.addAll(f);
        }
    }

    public void putStatus(@NonNull File file, @NonNull S status) {
        statusMap.put(file, status);
    }

    protected void setCurrentStatus(S currentStatus) {
        this.currentStatus = currentStatus;
        if (null != currentStatus) {
            putStatus(currentStatus.file, currentStatus);
        }
    }

    public S getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Does nothing when no file is current, for example after finishTask has cleared the status.
     */
    protected void setProcess(ProcessState process) {
        if (null != currentStatus) {
            currentStatus.process = process;
        }
    }

    public static class ProcessState extends ObjectType {

        public static final ProcessState READ_FILE = new ProcessState(
                "read_file");
        public static final ProcessState SUCCESS = new ProcessState("success");
        public static final ProcessState FAILED = new ProcessState("failed");
        public static final ProcessState FINISH = new ProcessState("finish");

        protected ProcessState(@NonNull String code) {
            super("FileProgress", code, code);
        }
    }

}
