/*
 * Launches an external map app with directions to a target, and offers helpers around that jump.
 * startMapJump gets an Activity from the provider, converts MapMoveType into the chosen provider's
 * own travel mode, and builds that provider's Intent. It then checks that some app can handle the
 * Intent, starts it, and reports a JumpResult. showJumpDialog instead opens OuterMapJumpDialog
 * with the target coordinates, and the dialog's result goes back to the calling fragment under the
 * given request id. The two permission checks query the fine and coarse location permissions
 * through ContextCompat, and all members are static with no shared state.
 */
package com.melvario.yomemory.common.map;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.jump.AmapRouteJump;
import com.melvario.yomemory.common.map.jump.BaiduDirectionJump;
import com.melvario.yomemory.common.map.jump.GoogleMapsJump;
import com.melvario.yomemory.common.map.jump.MapMoveType;
import com.melvario.yomemory.common.map.jump.OuterMapJumpDialog;

import org.melvario.location.Position2D;
import org.melvario.mvc.FragmentController;
import org.melvario.ui.ActivityProvider;
import org.melvario.util.LogUtil;

/**
 * Utility for jump to map to get direction from <code>origin</code> to <code>target</code>
 */
public class MapJumper
{

    /**
     * Outcome of startMapJump: ACTIVITY_INVALID when no Activity is available, UNKNOWN_MAP for a
     * provider without a branch below, APP_MISSING when no app resolves the Intent or launching
     * throws, SUCCESS once the activity was started.
     */
    public enum JumpResult
    {
        ACTIVITY_INVALID, SUCCESS, UNKNOWN_MAP, APP_MISSING
    }

    /**
     * jump to map app
     *
     * @param activity  current activity to start intent
     * @param mapType   map to use
     * @param origin    origin position
     * @param target    target position
     * @param moveType  move type
     * @return jump result
     */
    @NonNull
    public static JumpResult startMapJump(
            @Nullable ActivityProvider activity,
            @NonNull MapProvider mapType,
            @Nullable Position2D origin,
            @NonNull Position2D target,
            @NonNull MapMoveType moveType)
    {
        // Both a null provider and a provider that returns null end in ACTIVITY_INVALID before any
        // Intent is built.
        final Activity ac = activity == null ? null : activity.provideActivity();
        if (ac == null) {
            return JumpResult.ACTIVITY_INVALID;
        }

        try {
            final Intent intent;
            // Each provider branch maps MapMoveType to that provider's own enum, and an unmatched
            // move type falls back to CAR.
            if (MapProvider.BAIDU == mapType) {
                final BaiduDirectionJump.BaiduTravelMode travelMode;
                switch (moveType) {
                    case CAR:
                        travelMode = BaiduDirectionJump.BaiduTravelMode.CAR;
                        break;
                    case BUS:
                        travelMode = BaiduDirectionJump.BaiduTravelMode.BUS;
                        break;
                    case WALK:
                        travelMode = BaiduDirectionJump.BaiduTravelMode.WALK;
                        break;
                    case BIKE:
                        travelMode = BaiduDirectionJump.BaiduTravelMode.BIKE;
                        break;
                    default:
                        travelMode = BaiduDirectionJump.BaiduTravelMode.CAR;
                }
                // Only the Baidu Intent receives the origin, which may be null.
                intent = new BaiduDirectionJump(origin, target, travelMode).toIntent();
            }else if (MapProvider.AMAP == mapType) {
                final AmapRouteJump.AmapTravelMode travelMode;
                switch (moveType) {
                    case CAR:
                        travelMode = AmapRouteJump.AmapTravelMode.CAR;
                        break;
                    case BUS:
                        travelMode = AmapRouteJump.AmapTravelMode.BUS;
                        break;
                    case WALK:
                        travelMode = AmapRouteJump.AmapTravelMode.WALK;
                        break;
                    case BIKE:
                        travelMode = AmapRouteJump.AmapTravelMode.BIKE;
                        break;
                    default:
                        travelMode = AmapRouteJump.AmapTravelMode.CAR;
                }
                // The Amap Intent is built from the target alone, so the origin argument has no
                // effect for this provider.
                intent = new AmapRouteJump(target, travelMode).toIntent();
            } else if (MapProvider.GOOGLE == mapType) {
                final GoogleMapsJump.NavigationJump.TravelMode travelMode;
                switch (moveType) {
                    case CAR:
                        travelMode = GoogleMapsJump.NavigationJump.TravelMode.CAR;
                        break;
                    case BUS:
                        // In the Google branch BUS is sent as CAR, and the third constructor
                        // argument is passed as null.
                        travelMode = GoogleMapsJump.NavigationJump.TravelMode.CAR;
                        break;
                    case WALK:
                        travelMode = GoogleMapsJump.NavigationJump.TravelMode.WALK;
                        break;
                    case BIKE:
                        travelMode = GoogleMapsJump.NavigationJump.TravelMode.BIKE;
                        break;
                    default:
                        travelMode = GoogleMapsJump.NavigationJump.TravelMode.CAR;
                }
                intent = new GoogleMapsJump.NavigationJump(target, travelMode, null).toIntent();
            } else {
                return JumpResult.UNKNOWN_MAP;
            }

            // Checking resolution first turns a missing app into APP_MISSING without an exception;
            // the catch below covers a launch that still fails after resolving.
            if (intent.resolveActivity(ac.getPackageManager()) == null) {
                return JumpResult.APP_MISSING;
            }

            ac.startActivity(intent);
            return JumpResult.SUCCESS;
        }catch (ActivityNotFoundException e) {
            // activity cannot be null here, because ac was obtained from it.
            LogUtil.error(
                    activity.toString(), mapType.getCode() + " map not install", e
            );
            return JumpResult.APP_MISSING;
        }
    }

    /**
     * Helper for showing jump dialog
     *
     * @param fragment   controller to interact with ui and handle result
     * @param position   target location to be jumped
     * @param requestId  request id to differentiate with other ui or result
     */
    public static void showJumpDialog(
            @NonNull FragmentController fragment,
            @NonNull Position2D position,
            int requestId)
    {
        // Without a host activity or with an invalid position, the method returns without showing
        // anything or reporting back.
        final Activity activity = fragment.getHostActivity();
        if (null == activity) return;

        if (!Position2D.isValid(position)) return;

        final OuterMapJumpDialog dialog = new OuterMapJumpDialog();
        final Bundle args = new Bundle();

        // The dialog gets its title and the target coordinates through its arguments Bundle under
        // the keys title, lat and lng.
        args.putString("title", activity.getString(R.string.outer_map_jump));

        args.putDouble("lat", position.getLatitude());
        args.putDouble("lng", position.getLongitude());

        dialog.setArguments(args);
        // The request id travels with the target fragment, so the fragment can tell this dialog's
        // result apart from other results.
        dialog.setTargetFragment(fragment, requestId);
        dialog.show(fragment.getFragmentManager(), "OuterMapJumpDialog");
    }

    /**
     * check whether fine or coarse location permission is granted
     *
     * @return true if has permission
     */
    public static boolean hasLocationPermission(@NonNull Context context) {
        // Either permission is enough: true if fine or coarse location is granted.
        return PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_FINE_LOCATION)
                || PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * check whether map lack location permission.<br>
     *
     * <p> NOTE: this is <b>NOT</b> the logic inverse of {@link #hasLocationPermission(Context)}
     *
     * @return true if none of accurate and coarse location permission granted
     */
    public static boolean lacksLocationPermission(@NonNull Context context) {
        // True only when both the fine and the coarse check return PERMISSION_DENIED.
        return PackageManager.PERMISSION_DENIED ==
                ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_FINE_LOCATION)
                && PackageManager.PERMISSION_DENIED ==
                ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

}
