/*
 * Import model that stores a timezone offset as separate hour and minute fields, split from a
 * minute count read from the URI, and marks the model changed and enables its first flag whenever
 * either field is set.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.gps.GpsImportModel;

import org.melvario.util.ObjectUtils;

/**
 * Model for import track
 */
public class TrackTimezoneSettings extends GpsImportModel {
    /**
     * Same key the track list page reads from the import picker's result.
     */
    public static final String TIMEZONE_OFFSET_PARAM = "timezone_offset";
    private int hourOffset = 0;
    private int minuteOffset = 0;

    public TrackTimezoneSettings(@Nullable final Uri uri) {
        super(uri);
        if (uri != null) {
            final String tzString = uri.getQueryParameter(TIMEZONE_OFFSET_PARAM);
            if (!ObjectUtils.isEmpty(tzString)) {
                // Parsed with ObjectUtils.toLong, passing 0 as the fallback argument, then
                // narrowed to int.
                final int timezoneOffset = (int) ObjectUtils.toLong(tzString, 0);
                // Java integer division truncates toward zero, e.g. 330 gives 5 h 30 min and -90
                // gives -1 h -30 min, so both parts keep the offset's sign.
                hourOffset = timezoneOffset / 60;
                minuteOffset = timezoneOffset % 60;
            }
        }
    }

    int getHourOffset() {
        return hourOffset;
    }

    void setHourOffset(final int offset) {
        hourOffset = offset;
        // Each setter enables the first flag and passes -1, a value with every bit set in two's
        // complement, to markChanged.
        getFlags().enableFirst();
        markChanged(-1);
    }

    int getMinuteOffset() {
        return minuteOffset;
    }

    void setMinuteOffset(final int offset) {
        minuteOffset = offset;
        getFlags().enableFirst();
        markChanged(-1);
    }
}
