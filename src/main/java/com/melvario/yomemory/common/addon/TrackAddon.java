/*
 * Add-on that gives dynamic objects a begin and an end time, stored as two time-typed attributes.
 * getTimeRange reads both values from the object's add-on data under the "Track" code and builds a
 * TimeSpan. setTimeRange formats two long times and writes them back. As with the route add-on,
 * each instance owns copies of the static attribute templates: copy clones the current ones, and
 * withConfig starts from fresh template copies.
 */
package com.melvario.yomemory.common.addon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;

import org.melvario.addon.AddonDefine;
import org.melvario.addon.AddonObject;
import org.melvario.g.time.IsoTimeFormats;
import org.melvario.g.time.TimeSpan;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.ValueType;
import org.melvario.util.MimeType;

public class TrackAddon extends BaseAddon {
    private static final String LOG_TAG = TrackAddon.class.getSimpleName();
    public static final String CODE = "Track";
    public static final String NAME = YomApp.getInstance().getString(R.string.YomAddon_track);
    public static final String BEGIN_ATTR_CODE = "begin_time";
    public static final String END_ATTR_CODE = "end_time";

    private static final AttributeDefinition BEGIN_TIME_ATTR = new AttributeDefinition(CODE, BEGIN_ATTR_CODE,
            YomApp.getInstance().getString(R.string.track_addon_begin_time), MimeType.TimeMimeType.DATETIME,
            ValueType.TIME, null, false, true, "0", "", "", "", "", 1);
    private static final AttributeDefinition END_TIME_ATTR = new AttributeDefinition(CODE, END_ATTR_CODE,
            YomApp.getInstance().getString(R.string.track_addon_end_time), MimeType.TimeMimeType.DATETIME,
            ValueType.TIME, null, false, true, "0", "", "", "", "", 2);

    @NonNull
    private final AttributeDefinition beginTimeAttr;
    @NonNull
    private final AttributeDefinition endTimeAttr;

    public TrackAddon(@NonNull ClassManager classManager, long id) {
        this(classManager, id, null, BEGIN_TIME_ATTR.copy(), END_TIME_ATTR.copy());
    }

    private TrackAddon(@NonNull ClassManager classManager, long id, @Nullable AddonDefine config,
            @NonNull AttributeDefinition beginTimeAttr, @NonNull AttributeDefinition endTimeAttr) {
        super(classManager, id, CODE, NAME, NAME, false, config, beginTimeAttr, endTimeAttr);
        this.beginTimeAttr = beginTimeAttr;
        this.endTimeAttr = endTimeAttr;
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public TrackAddon copy() {
        return new TrackAddon(getClassManager(), getId(), getConfig(),
                beginTimeAttr.copy(), endTimeAttr.copy());
    }

    @Override
    public TrackAddon withConfig(@Nullable AddonDefine config) {
        return new TrackAddon(getClassManager(), getId(), config,
                BEGIN_TIME_ATTR.copy(), END_TIME_ATTR.copy());
    }

    /**
     * Returns null when the object has no Track add-on data or when the TimeSpan constructor
     * throws for the two values. A missing or unparsable value is turned into 0 first. For
     * example, a stored begin that fails to parse still reaches TimeSpan as 0, and whether that
     * pair is accepted is left to TimeSpan.
     */
    public TimeSpan getTimeRange(@NonNull DynamicObject obj) {
        AddonObject addonObj = obj.getAddonObject(CODE);
        if (addonObj == null)
            return null;
        // Values are looked up with the static template definitions rather than this instance's
        // copies, and parseOr falls back to 0.
        long begin = IsoTimeFormats.parseOr(addonObj.getValue(BEGIN_TIME_ATTR), (long) 0);
        long end = IsoTimeFormats.parseOr(addonObj.getValue(END_TIME_ATTR), (long) 0);
        try {
            return new TimeSpan(begin, end);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Writes into an AddonObject the caller already holds, unlike getTimeRange, which fetches one
     * from a DynamicObject. Begin is written before end, and neither value is checked against the
     * other.
     */
    public void setTimeRange(@NonNull AddonObject addonObj, long begin, long end) {
        addonObj.setValue(BEGIN_TIME_ATTR.getCode(), ValueType.formatValue(ValueType.TIME, begin));
        addonObj.setValue(END_TIME_ATTR.getCode(), ValueType.formatValue(ValueType.TIME, end));
    }
}
