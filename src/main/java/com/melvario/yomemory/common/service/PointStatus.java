/*
 * Adds point counters to a file's status; PointProcessor.onPoint updates the success, failed and
 * current counts.
 */
package com.melvario.yomemory.common.service;

import java.io.File;

public class PointStatus extends FileStatus {

    volatile int totalPoint = 0;
    volatile int currentPoint = 0;
    volatile int successPoint = 0;
    volatile int failedPoint = 0;

    PointStatus(int fileIndex, File file) {
        super(fileIndex, file);
    }
}
