/*
 * Base page model for a position tied to a target URL. It reads the target and the original
 * position from a page URI, or takes both directly, and it keeps the current provider location and
 * whether locating is under way. The URI form accepts the position either as a JSON "position"
 * parameter or as separate lat, lon, alt, address and address_detail parameters. The page is
 * marked INVALID when the target is missing or parsing fails. The map mode returned here is AUTO.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.map.UpdatePolicy;

import org.melvario.location.AddressInfo;
import org.melvario.location.Position3D;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.Model.LoadState;
import org.melvario.util.ObjectUtils;

public class PositionPage extends PageBase {
    /**
     * Marked by setLocation; the value lies above PositionModel's flags 1, 2 and 4.
     */
    public static final int LOCATION_CHANGE_FLAG = 65536;

    public static final String TARGET_PARAM = "target";
    public static final String POSITION_PARAM = "position";
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_LNG = "lon";
    public static final String PARAM_ALT = "alt";
    public static final String PARAM_ADDRESS = "address";
    public static final String PARAM_ADDRESS_DETAIL = "address_detail";
    private boolean locating = false;

    public String getTargetUrl() {
        return targetUrl;
    }

    @NonNull
    public Position3D getOwner() {
        return oldPosition;
    }

    @NonNull
    public UpdatePolicy getMapMode() {
        return UpdatePolicy.AUTO;
    }    @NonNull
    private ProviderLocation location = ProviderLocation.NULL;

    protected final String targetUrl;
    @NonNull
    protected final Position3D oldPosition;

    protected PositionPage(@Nullable Uri uri) {
        super(uri);

        String t = null;
        Position3D o = Position3D.NULL;
        // Nothing is parsed unless the base constructor left NEED_LOAD and a URI is present.
        if (LoadState.NEED_LOAD == getStatus() && uri != null) {
            t = uri.getQueryParameter(TARGET_PARAM);

            if (!ObjectUtils.isEmpty(t)) {
                try {
                    final String ps = uri.getQueryParameter(POSITION_PARAM);
                    // A JSON "position" parameter takes precedence, and the separate parameters
                    // are then ignored.
                    if (!ObjectUtils.isEmpty(ps)) {
                        o = new Gson().fromJson(ps, Position3D.class);
                    } else {
                        final String ls = uri.getQueryParameter(PARAM_LAT);
                        final String ns = uri.getQueryParameter(PARAM_LNG);
                        final String atl = uri.getQueryParameter(PARAM_ALT);
                        final String address = uri.getQueryParameter(PARAM_ADDRESS);
                        final String addressDetail = uri.getQueryParameter(PARAM_ADDRESS_DETAIL);
                        // Latitude and longitude are both required. With either missing, o stays
                        // Position3D.NULL and the page is still valid. For example, lat=1.5 and
                        // lon=2 give Position3D(1.5, 2.0, 0, address, null) when alt and
                        // address_detail are absent.
                        if (!ObjectUtils.isEmpty(ls) && !ObjectUtils.isEmpty(ns)) {
                            final double latitude = Double.valueOf(ls);
                            final double longitude = Double.valueOf(ns);
                            final double altitude = ObjectUtils.isEmpty(atl) ? 0 : Double.valueOf(atl);
                            final AddressInfo detail = ObjectUtils.isEmpty(addressDetail) ? null : new Gson().fromJson(addressDetail, AddressInfo.class);
                            o = new Position3D(latitude, longitude, altitude, address, detail);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as lat=abc raising NumberFormatException or broken JSON,
                    // sets o to null so that the page ends up INVALID.
                    o = null;
                }
            }
        }

        // A valid page needs both a non-empty target and a non-null position.
        if (!ObjectUtils.isEmpty(t) && o != null) {
            this.targetUrl = t;
            this.oldPosition = o;
            setStatus(LoadState.NEED_LOAD);
        } else {
            this.targetUrl = null;
            this.oldPosition = Position3D.NULL;
            setStatus(LoadState.INVALID);
        }
    }

    public PositionPage(boolean firstShow, @NonNull String targetUrl, @Nullable Position3D owner) {
        super(firstShow);
        this.targetUrl = targetUrl;
        this.oldPosition = owner == null ? Position3D.NULL : owner;
        setStatus(LoadState.NEED_LOAD);
    }

    @NonNull
    public final ProviderLocation getLocation() {
        return location;
    }

    public final void setLocation(@Nullable ProviderLocation location) {
        // The flag is marked before the field is assigned. A null location is stored as
        // ProviderLocation.NULL, so getLocation never returns null.
        markChanged(LOCATION_CHANGE_FLAG);
        this.location = location == null ? ProviderLocation.NULL : location;
    }

    public final boolean isLocating() {
        return locating;
    }

    public final void setLocating(boolean locating) {
        // No change flag is marked here, unlike setLocation.
        this.locating = locating;
    }
}
