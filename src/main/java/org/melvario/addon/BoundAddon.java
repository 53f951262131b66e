/*
 * Stores an axis-aligned 3D bound as six real-valued attributes, a min and a max for each axis, in
 * the object's Bound addon values. writeValue, inherited from ValueAddon, passes a Bound3D to
 * fillValue, which writes each limit as formatted real text. readBound parses the six values back
 * into a Bound3D. Each instance keeps its own copies of the static attribute templates.
 */
package org.melvario.addon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.R;
import org.melvario.app.YoApplication;
import org.melvario.geom.AxisDirection;
import org.melvario.geom.Bound3D;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.ValueType;
import org.melvario.number.DoubleOps;
import org.melvario.util.MimeType;
import org.melvario.util.ObjectUtils;

/**
 * <p>Addon holding the x/y/z bounds of an object.</p>
 */
public class BoundAddon extends ValueAddon<Bound3D<Double>> {

    public static final String CODE = "Bound";
    /**
     * Resolved from application resources when the class is first loaded, so the application
     * instance must exist by then.
     */
    public static final String NAME = YoApplication.getInstance().getString(R.string.YoAddon_bound);
    public static final String X_MIN_CODE = "x_min";
    public static final String X_MAX_CODE = "x_max";
    public static final String Y_MIN_CODE = "y_min";
    public static final String Y_MAX_CODE = "y_max";
    public static final String Z_MIN_CODE = "z_min";
    public static final String Z_MAX_CODE = "z_max";
    /**
     * Templates: all six are REAL with default "0" and format "%.6f". The x attributes use the
     * longitude MIME type, y uses latitude and z uses altitude.
     */
    public static final AttributeDefinition X_MIN_ATTR = new AttributeDefinition(CODE, X_MIN_CODE, YoApplication.getInstance().getString(R.string.YoAddon_bound_attr_x_min),
            MimeType.LocationMimeType.LONGITUDE, ValueType.REAL, null, false, false, "0", "", "", "%.6f", "", 1);
    public static final AttributeDefinition X_MAX_ATTR = new AttributeDefinition(CODE, X_MAX_CODE, YoApplication.getInstance().getString(R.string.YoAddon_bound_attr_x_max),
            MimeType.LocationMimeType.LONGITUDE, ValueType.REAL, null, false, false, "0", "", "", "%.6f", "", 1);
    public static final AttributeDefinition Y_MIN_ATTR = new AttributeDefinition(CODE, Y_MIN_CODE, YoApplication.getInstance().getString(R.string.YoAddon_bound_attr_y_min),
            MimeType.LocationMimeType.LATITUDE, ValueType.REAL, null, false, false, "0", "", "", "%.6f", "", 1);
    public static final AttributeDefinition Y_MAX_ATTR = new AttributeDefinition(CODE, Y_MAX_CODE, YoApplication.getInstance().getString(R.string.YoAddon_bound_attr_y_max),
            MimeType.LocationMimeType.LATITUDE, ValueType.REAL, null, false, false, "0", "", "", "%.6f", "", 1);
    public static final AttributeDefinition Z_MIN_ATTR = new AttributeDefinition(CODE, Z_MIN_CODE, YoApplication.getInstance().getString(R.string.YoAddon_bound_attr_z_min),
            MimeType.LocationMimeType.ALTITUDE, ValueType.REAL, null, false, false, "0", "", "", "%.6f", "", 1);
    public static final AttributeDefinition Z_MAX_ATTR = new AttributeDefinition(CODE, Z_MAX_CODE, YoApplication.getInstance().getString(R.string.YoAddon_bound_attr_z_max),
            MimeType.LocationMimeType.ALTITUDE, ValueType.REAL, null, false, false, "0", "", "", "%.6f", "", 1);
    /**
     * Per-instance attribute copies, passed to the parent and reused by copy().
     */
    @NonNull
    private final AttributeDefinition xMinAttr;
    @NonNull
    private final AttributeDefinition xMaxAttr;
    @NonNull
    private final AttributeDefinition yMinAttr;
    @NonNull
    private final AttributeDefinition yMaxAttr;
    @NonNull
    private final AttributeDefinition zMinAttr;
    @NonNull
    private final AttributeDefinition zMaxAttr;

    /**
     * Creates a fresh addon with no config and private copies of the six templates.
     */
    public BoundAddon(@NonNull ClassManager classManager, long id) {
        this(classManager, id, null, X_MIN_ATTR.copy(), X_MAX_ATTR.copy(), Y_MIN_ATTR.copy(), Y_MAX_ATTR.copy(), Z_MIN_ATTR.copy(), Z_MAX_ATTR.copy());
    }

    private BoundAddon(@NonNull ClassManager classManager, long id, @Nullable AddonDefine config, @NonNull AttributeDefinition xMinAttr, @NonNull AttributeDefinition xMaxAttr, @NonNull AttributeDefinition yMinAttr, @NonNull AttributeDefinition yMaxAttr, @NonNull AttributeDefinition zMinAttr, @NonNull AttributeDefinition zMaxAttr) {
        // Not optional, and the name also serves as the description.
        super(classManager, id, CODE, NAME, NAME, false, config, xMinAttr, xMaxAttr, yMinAttr, yMaxAttr, zMinAttr, zMaxAttr);
        this.xMinAttr = xMinAttr;
        this.xMaxAttr = xMaxAttr;
        this.yMinAttr = yMinAttr;
        this.yMaxAttr = yMaxAttr;
        this.zMinAttr = zMinAttr;
        this.zMaxAttr = zMaxAttr;
    }

    @Override
    public BoundAddon copy() {
        // Keeps the current config and copies this instance's attributes rather than the
        // templates.
        return new BoundAddon(getClassManager(), getModifiedTime(), getConfig(), xMinAttr.copy(), xMaxAttr.copy(), yMinAttr.copy(), yMaxAttr.copy(), zMinAttr.copy(), zMaxAttr.copy());
    }

    @Override
    public BoundAddon withConfig(@Nullable AddonDefine config) {
        // Starts again from fresh template copies under the new config.
        return new BoundAddon(getClassManager(), getModifiedTime(), config, X_MIN_ATTR.copy(), X_MAX_ATTR.copy(), Y_MIN_ATTR.copy(), Y_MAX_ATTR.copy(), Z_MIN_ATTR.copy(), Z_MAX_ATTR.copy());
    }

    /**
     * Reads the object's stored values directly by attribute code, not through the config code
     * map.
     */
    public Bound3D<Double> readBound(@NonNull DynamicObject dynamicObject) {
        AddonObject obj = dynamicObject.getAddonObject(CODE);
        if (obj == null) {
            // When no bound is stored, returns the shared Bound3D.NULL rather than null.
            return Bound3D.NULL;
        }
        // Each coordinate is converted with 0 as the fallback. For example, a stored x_min of
        // "1.5" with no x_max reads as xMin 1.5 and xMax 0.
        Double xMin = ObjectUtils.toDouble(obj.lookupValue(X_MIN_CODE), 0D);
        Double xMax = ObjectUtils.toDouble(obj.lookupValue(X_MAX_CODE), 0D);
        Double yMin = ObjectUtils.toDouble(obj.lookupValue(Y_MIN_CODE), 0D);
        Double yMax = ObjectUtils.toDouble(obj.lookupValue(Y_MAX_CODE), 0D);
        Double zMin = ObjectUtils.toDouble(obj.lookupValue(Z_MIN_CODE), 0D);
        Double zMax = ObjectUtils.toDouble(obj.lookupValue(Z_MAX_CODE), 0D);

        // Every read builds a new bound with fresh double-arithmetic and axis-direction helpers.
        return new Bound3D<>(new DoubleOps(), new AxisDirection(), xMin, xMax, yMin, yMax, zMin, zMax);
    }

    @Override
    protected void fillValue(@NonNull AddonObject obj, @Nullable Bound3D<Double> o) {
        // A null bound leaves the stored values untouched.
        if (o == null) {
            return;
        }
        // Each value is formatted as real text here, then formatted again by setValue using the
        // attribute's own value type. Any code not defined on this addon is only logged.
        obj.setValue(X_MIN_CODE, ValueType.formatValue(ValueType.REAL, o.getXMin()));
        obj.setValue(X_MAX_CODE, ValueType.formatValue(ValueType.REAL, o.getXMax()));
        obj.setValue(Y_MIN_CODE, ValueType.formatValue(ValueType.REAL, o.getYMin()));
        obj.setValue(Y_MAX_CODE, ValueType.formatValue(ValueType.REAL, o.getYMax()));
        obj.setValue(Z_MIN_CODE, ValueType.formatValue(ValueType.REAL, o.getZMin()));
        obj.setValue(Z_MAX_CODE, ValueType.formatValue(ValueType.REAL, o.getZMax()));
    }
}
