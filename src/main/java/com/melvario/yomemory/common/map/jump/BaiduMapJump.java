/*
 * Shared base for jumps to the "baidumap" target. It passes the four location values to IntentJump
 * unchanged. buildQuery declares that coordinates are WGS84 and adds a source tag. getPackage
 * returns null, so no package name is supplied for these jumps. Subclasses such as
 * BaiduDirectionJump call super.buildQuery first and supply getLabel.
 */
package com.melvario.yomemory.common.map.jump;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.ndk.Cutil;

import org.melvario.location.Position2D;
import org.melvario.net.UrlBuilder;

public abstract class BaiduMapJump extends IntentJump {

    protected BaiduMapJump(@Nullable Position2D origin, @Nullable String address,
                           @NonNull Position2D destination, @Nullable String title) {
        super(origin, address, destination, title);
    }

    @Override
    protected void buildQuery(@NonNull UrlBuilder builder) {
        // Every coordinate that subclasses add is declared as WGS84.
        builder.addParam("coord_type", "wgs84");
        // The app name appears twice, joined by "|": a name N gives src "N|N".
        builder.addParam("src", Cutil.getInstance().getAppName() +
                "|" + Cutil.getInstance().getAppName());
    }

    @Nullable
    @Override
    protected String getPackage() {
        // Unlike the other jump bases here, no package name is supplied.
        return null;
    }

    @NonNull
    @Override
    protected String getLatText() {
        return "baidumap";
    }

    @NonNull
    @Override
    protected String getLngText() {
        return "map";
    }

}
