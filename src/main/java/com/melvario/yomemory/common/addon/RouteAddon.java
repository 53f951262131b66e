/*
 * Add-on that attaches one route URL attribute to dynamic objects; it is a reference-typed
 * attribute aimed at the route object type. Each instance holds its own copy of the static
 * attribute template. copy duplicates the current attribute, while withConfig starts again from a
 * fresh template copy. Reads and writes go through SimpleAddon's getAttribute and newObject, keyed
 * by "route_url".
 */
package com.melvario.yomemory.common.addon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;

import java.util.Collections;

import org.melvario.addon.AddonDefine;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.ValueType;
import org.melvario.util.MimeType;

public class RouteAddon extends BaseAddon {
    public static final String CODE = "Route";
    /**
     * Resolved from the app's resources when the class loads, so YomApp.getInstance() must already
     * be usable by then.
     */
    public static final String NAME = YomApp.getInstance().getString(R.string.YomAddon_route);
    public static final String ROUTE_ATTR_CODE = "route_url";
    private static final AttributeDefinition ROUTE_ATTR = new AttributeDefinition(CODE, ROUTE_ATTR_CODE,
            YomApp.getInstance().getString(R.string.route_addon_url), MimeType.YoMimeType.URL, ValueType.REFERENCE,
            null, true, true, null, ObjectType.ROUTE.getCode(), "", "", "", 1);

    @NonNull
    private final AttributeDefinition routeAttr;

    public RouteAddon(@NonNull ClassManager classManager, long id) {
        this(classManager, id, null, ROUTE_ATTR.copy());
    }

    private RouteAddon(@NonNull ClassManager classManager, long id, @Nullable AddonDefine config,
            @NonNull AttributeDefinition routeAttr) {
        super(classManager, id, CODE, NAME, NAME, false, config, routeAttr);
        this.routeAttr = routeAttr;
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public RouteAddon copy() {
        return new RouteAddon(getClassManager(), getId(), getConfig(), routeAttr.copy());
    }

    @Override
    public RouteAddon withConfig(@Nullable AddonDefine config) {
        // Unlike copy, this rebuilds the attribute from the static template rather than from this
        // instance's own attribute.
        return new RouteAddon(getClassManager(), getId(), config, ROUTE_ATTR.copy());
    }

    @Nullable
    public String getRouteUrl(@NonNull DynamicObject obj) {
        return getAttribute(obj, ROUTE_ATTR_CODE);
    }

    /**
     * The url is first formatted with the template attribute's value type, then handed to
     * newObject as a single-entry map.
     */
    public void setRouteUrl(DynamicObject obj, String url) {
        newObject(obj, Collections.singletonMap(ROUTE_ATTR_CODE,
                ValueType.formatValue(ROUTE_ATTR.getValueType(), url)));
    }
}
