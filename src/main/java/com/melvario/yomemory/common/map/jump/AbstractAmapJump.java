/*
 * Base for jumps aimed at the app with package com.autonavi.minimap. It keeps optional source and
 * destination ids beside the origin, address, destination and title that IntentJump holds. Its
 * buildQuery adds the two parameters shared by these jumps, so a subclass calls super.buildQuery
 * first and then appends its own.
 */
package com.melvario.yomemory.common.map.jump;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.ndk.Cutil;

import org.melvario.location.Position2D;
import org.melvario.net.UrlBuilder;

public abstract class AbstractAmapJump extends IntentJump {

    /**
     * Optional id of the start point, shared with subclasses through package access.
     */
    @Nullable
    final String sourceId;

    /**
     * Optional id of the destination, shared with subclasses through package access.
     */
    @Nullable
    final String destId;

    protected AbstractAmapJump(@Nullable Position2D origin, @Nullable String sourceId,
                               @Nullable String address, @NonNull Position2D destination,
                               @Nullable String destId, @Nullable String title) {
        super(origin, address, destination, title);
        this.sourceId = sourceId;
        this.destId = destId;
    }

    @Override
    protected void buildQuery(@NonNull UrlBuilder builder) {
        // Added before any subclass parameters, because subclasses call this method first.
        builder.addParam("sourceApplication", Cutil.getInstance().getAppName());
        builder.addParam("dev", "1");
    }

    @NonNull
    @Override
    protected String getPackage() {
        return "com.autonavi.minimap";
    }

}
