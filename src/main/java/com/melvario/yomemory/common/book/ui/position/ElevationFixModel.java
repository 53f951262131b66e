/*
 * Holds the state of an elevation fix on a GPS track: the object type and time span requested
 * through the Uri parameters, the loaded track, an editable copy of its altitudes, the selected
 * index range and the index being processed. Setters mark change flags for elevation, range or
 * progress, so views can tell what changed. The constructor sets the status to NEED_LOAD only when
 * both parameters parse, and to INVALID otherwise. setGpsData must be called before the fix data
 * and range hold meaningful values.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;
import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;
import org.melvario.g.time.TimeSpan;
import org.melvario.g.time.TimeUtil;

import java.util.List;

public class ElevationFixModel extends BookDependentPageModel implements Flagged {
    @NonNull
    private final TimeSpan timePeriod;
    @Nullable
    private final ObjectType gpsObjType;
    private int beginIndex;
    private int endIndex;

    /**
     * The type key carries an ObjectType code; the time key carries a range string parsed by
     * TimeUtil.parseRanges, of which only the first span is used.
     */
    public static final String TYPE_PARAM = "type";
    public static final String TIME_PARAM = "time";
    /**
     * Bit flags passed to markChanged; each is a distinct power of two, so they can be combined.
     */
    static final int ELE_CHANGED_FLAG = 0x01;
    static final int RANGE_CHANGED_FLAG = 0x02;
    static final int PROGRESS_CHANGED_FLAG = 0x04;

    private final FlagPair editorModelPlug = new FlagPair();

    private TrackData gpsData;
    private double[] fixData;

    protected ElevationFixModel(@Nullable Uri params) {
        super(params);

        // Parameters are parsed only when the base class left the model in NEED_LOAD and a Uri is
        // given. A valid type with a time string that yields no spans falls through to INVALID,
        // with TimeSpan.NULL and no type.
        if (Model.LoadState.NEED_LOAD == getStatus() && null != params) {
            final ObjectType gpsObjType = ObjectType.ofCode(params.getQueryParameter(TYPE_PARAM));
            if (gpsObjType != null) {
                final List<TimeSpan> spans = TimeUtil.parseRanges(params.getQueryParameter(TIME_PARAM));
                if (!spans.isEmpty()) {
                    this.timePeriod = spans.get(0);
                    this.gpsObjType = gpsObjType;
                    setStatus(Model.LoadState.NEED_LOAD);
                    return;
                }
            }
        }
        this.timePeriod = TimeSpan.NULL;
        this.gpsObjType = null;
        setStatus(Model.LoadState.INVALID);
    }

    @Override
    public FlagPair getFlags() {
        return editorModelPlug;
    }

    @Nullable
    public ObjectType getGpsObjType() {
        return gpsObjType;
    }

    @NonNull
    public TimeSpan getTimePeriod() {
        return timePeriod;
    }

    public TrackData getGpsData() {
        return gpsData;
    }

    /**
     * Starts the fix as an exact copy of the recorded altitudes and resets the range to the whole
     * track; for example, 100 samples give the range 0..99. No change flag is marked here.
     */
    public void setGpsData(@NonNull TrackData gpsData) {
        this.gpsData = gpsData;
        this.fixData = new double[gpsData.length];
        System.arraycopy(gpsData.getAltitudes(), 0, this.fixData, 0, gpsData.length);
        this.beginIndex = 0;
        this.endIndex = gpsData.length - 1;
    }

    public double[] getFixData() {
        return fixData;
    }

    /**
     * The index must be within 0..length-1 of the track, otherwise the array write throws
     * ArrayIndexOutOfBoundsException.
     */
    public void updateFix(int index, double value) {
        this.fixData[index] = value;
        this.markChanged(ELE_CHANGED_FLAG);
    }

    /**
     * The values are stored as given; RangeElevationFixPage.applyRange keeps end above begin
     * before calling this.
     */
    void setRange(int beginIndex, int endIndex) {
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
        this.markChanged(RANGE_CHANGED_FLAG);
    }

    public int getBeginIndex() {
        return beginIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    /**
     * -1 means no fix is in progress; RangeElevationFixPage switches between selection mode and
     * progress mode on the sign of this value.
     */
    private int current = -1;

    /**
     * Getter and setter share the model's lock, so a reader sees the latest value written through
     * setCurrent.
     */
    public synchronized int getCurrent() {
        return current;
    }

    public synchronized void setCurrent(int current) {
        this.current = current;
        this.markChanged(PROGRESS_CHANGED_FLAG);
    }
}
