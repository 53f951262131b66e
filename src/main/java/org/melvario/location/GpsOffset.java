/*
 * Defines named coordinate-offset types registered with ObjectType under CLAZZ_NAME, each with a
 * display-name resource and a hint message; forName looks one up by name.
 */
package org.melvario.location;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.Message2;
import org.melvario.model.ObjectType;

public class GpsOffset extends ObjectType {

    public static final String CLAZZ_NAME = "GpsOffset";

    public static final GpsOffset NONE = new GpsOffset("none", org.melvario.R.string.gps_offset_type_none, org.melvario.R.string.gps_offset_type_baidu_hint);
    public static final GpsOffset CHINA = new GpsOffset("china", org.melvario.R.string.gps_offset_type_china, org.melvario.R.string.gps_offset_type_china_hint);
    public static final GpsOffset BAIDU = new GpsOffset("baidu", org.melvario.R.string.gps_offset_type_baidu, org.melvario.R.string.gps_offset_type_baidu_hint);

    public static
    @Nullable
    GpsOffset forName(@Nullable String name) {
        // Casts whatever ObjectType.find returns for this type name, so the result may be null, as
        // annotated.
        return (GpsOffset) find(CLAZZ_NAME, name);
    }

    private GpsOffset(@NonNull String name, @NonNull int resId, @NonNull int hintResId) {
        super(CLAZZ_NAME, name, resId);
        this.hint = Message2.ofResId(hintResId);
    }

    private final Message2 hint;
}
