/*
 * Progress record for one file of a task: its index in the file list, the file itself and its
 * process state, which starts as READ_FILE; the fields are volatile so values written by the task
 * thread are seen by other threads.
 */
package com.melvario.yomemory.common.service;

import java.io.File;
import java.io.Serializable;

public class FileStatus implements Serializable {

    public volatile int fileIndex;
    public volatile File file;
    public volatile FileTaskState.ProcessState process = FileTaskState.ProcessState.READ_FILE;

    protected FileStatus(int fileIndex, File file) {
        this.fileIndex = fileIndex;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

}
