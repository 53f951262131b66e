/*
 * Stores one date-time value per object in its Time addon values, as a single TIME attribute.
 * writeValue sends a Long to fillValue, which formats it as time text, and readTime parses the
 * text back with 0 as the fallback.
 */
package org.melvario.addon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.R;
import org.melvario.app.YoApplication;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.ValueType;
import org.melvario.util.MimeType;
import org.melvario.g.time.IsoTimeFormats;

public class TimeAddon extends ValueAddon<Long> {


    public static final String CODE = "Time";
    public static final String NAME = YoApplication.getInstance().getString(R.string.YoAddon_datetime);
    private static ValueType VALUE_TYPE = ValueType.TIME;
    public static final String DATETIME_CODE = "object_time";
    private static final String VALUE_FORMAT_DEFAULT = "%y-%M-%d %H:%m:%s";
    private static AttributeDefinition DATETIME_ATTR = new AttributeDefinition(CODE, DATETIME_CODE, NAME, MimeType.TimeMimeType.DATETIME, VALUE_TYPE, null, false, false, "0", null, null, VALUE_FORMAT_DEFAULT, null, 1);
    private final AttributeDefinition datetimeAttr;

    public TimeAddon(@NonNull ClassManager classManager, long id) {
        this(classManager, id, null, DATETIME_ATTR.copy());
    }

    private TimeAddon(@NonNull ClassManager classManager, long id, @Nullable AddonDefine config, @NonNull AttributeDefinition datetimeAttr) {
        // Unlike the Bound and Name addons, this one is marked optional.
        super(classManager, id, CODE, NAME, NAME, true, config, datetimeAttr);
        this.datetimeAttr = datetimeAttr;
    }

    @Override
    public TimeAddon copy() {
        // Keeps the config and copies the current attribute definition.
        return new TimeAddon(getClassManager(), getModifiedTime(), getConfig(), datetimeAttr.copy());
    }

    @Override
    public TimeAddon withConfig(@Nullable AddonDefine config) {
        // Uses a fresh template copy under the new config.
        return new TimeAddon(getClassManager(), getModifiedTime(), config, DATETIME_ATTR.copy());
    }

    @NonNull
    public Long readTime(@NonNull DynamicObject dynamicObject) {
        AddonObject obj = dynamicObject.getAddonObject(CODE);
        if (obj == null) {
            // Zero stands for no stored time.
            return 0L;
        }
        // Looks up the value by the template's code, and IsoTimeFormats.parseOr falls back to 0.
        return IsoTimeFormats.parseOr(obj.getValue(DATETIME_ATTR), 0L);
    }

    @Override
    public void fillValue(@NonNull AddonObject obj, Long datetime) {
        // A null Long is passed on to formatValue without a check.
        obj.setValue(DATETIME_ATTR.getCode(), ValueType.formatValue(ValueType.TIME, datetime));
    }

    /**
     * Returns this instance's copy rather than the shared template.
     */
    public AttributeDefinition getDatetimeAttr() {
        return datetimeAttr;
    }
}
