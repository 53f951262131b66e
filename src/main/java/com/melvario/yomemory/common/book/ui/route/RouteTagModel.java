/*
 * Route-specific tag-detail model that reads and writes a route URL held by the tagged object's
 * entity addon registered as "Route". Both accessors first take the current DynamicObject and that
 * addon; with either one missing, the getter returns null and the setter does nothing.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.addon.RouteAddon;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailModel;

import org.melvario.model.DynamicObject;

public class RouteTagModel extends TagDetailModel.TagDetailEditorModel {


    public RouteTagModel(boolean isEditor, long bookId, @NonNull DynamicObject object, @NonNull TagCache tagCache) {
        // The three trailing nulls are passed on to the editor model's constructor as they are.
        super(isEditor, bookId, object, tagCache, null, null, null);
    }

    public RouteTagModel(@Nullable Uri uri, @NonNull TagCache tagCache) {
        // The URI is turned into a detail model in editor mode, passing true, before being handed
        // to the superclass.
        super(TagDetailModel.fromUri(true, uri, tagCache));
    }

    @Override
    protected void setObject(@NonNull DynamicObject object) {
        super.setObject(object);
    }

    /**
     * Returns the URL that the route addon stores for this object, despite the "Name" in the
     * method name.
     */
    public String getRouteName() {
        final DynamicObject object = getObject();
        if (object == null) {
            return null;
        }
        RouteAddon addon = (RouteAddon) object.getObject().getEntity().findAddon("Route");
        // The isInstance check adds nothing once the cast has passed, since a non-null value here
        // is already a RouteAddon.
        if (addon == null || !RouteAddon.class.isInstance(addon)) {
            return null;
        }
        return addon.getRouteUrl(object);
    }

    /**
     * Package-private, so only classes in this route UI package can write the route URL; a null
     * url is handed straight to the addon.
     */
    void setRouteName(@Nullable String url) {
        final DynamicObject object = getObject();
        if (object == null) {
            return;
        }
        RouteAddon addon = (RouteAddon) object.getObject().getEntity().findAddon("Route");
        if (addon == null || !RouteAddon.class.isInstance(addon)) {
            return;
        }
        addon.setRouteUrl(object, url);
    }
}
