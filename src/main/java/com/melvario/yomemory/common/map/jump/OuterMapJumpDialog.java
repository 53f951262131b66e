/*
 * Lets the user pick an installed map app and a travel mode, then launches navigation to the
 * coordinates passed in the dialog arguments. onCreateDialog reads the "lat"/"lng" arguments into
 * target, rejects the (0,0) default and builds the view. buildContentView sets up two selection
 * groups and preselects entries from the saved config. onConfirm takes the last known device
 * location, maps the selected view ids to a provider and a move type and calls
 * MapJumper.startMapJump. On success it saves the choices and dismisses. On failure it shows an
 * inline "no app" message and hides the confirm button until another map is picked.
 */
package com.melvario.yomemory.common.map.jump;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.map.MapJumper;
import com.melvario.yomemory.common.map.MapProvider;

import org.melvario.location.Position2D;
import org.melvario.location.ProviderLocation;
import org.melvario.model.DrawableFactory;
import org.melvario.ui.Selectable2;
import org.melvario.ui.SelectionGroup;
import org.melvario.ui.ViewBinder;
import org.melvario.ui.dialog.AbstractDialog;

public class OuterMapJumpDialog extends AbstractDialog {

    private TextView noAppText;
    private View cancelButton;
    private View confirmButton;
    private SelectionGroup mapTypeGroup;
    private SelectionGroup moveTypeGroup;

    /**
     * Filled by readArguments before the view is built, and read again in onConfirm.
     */
    private Target target = new Target();

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be read before the check, because target holds 0,0 until then.
        readArguments();
        // Missing arguments fall back to 0 in readArguments, so a dialog started without
        // coordinates fails here instead of jumping to a null position.
        if (Position2D.isNullCoords(target.lat, target.lng)) {
            throw new IllegalArgumentException("no location");
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getTitle());
        builder.setView(buildContentView());
        return builder.create();
    }

    /**
     * Builds the layout, wires both buttons and fills the three identical map-app rows with icon
     * and name. It then preselects the map and move type saved in the outer-map config. It writes
     * mapTypeGroup, moveTypeGroup, noAppText and confirmButton, which onConfirm and showNoAppError
     * use later.
     */
    private View buildContentView() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final MapConfig.OuterMapConfig config = MapConfig.getOuterMapConfig();
        final View view = inflater.inflate(R.layout.outer_map_dialog, null);
        confirmButton = view.findViewById(R.id.outer_map_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        cancelButton = view.findViewById(R.id.outer_map_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancelled();
            }
        });
        noAppText = (TextView) view.findViewById(R.id.out_map_no_app);
        noAppText.setVisibility(View.INVISIBLE);

        final View baiduBox = view.findViewById(R.id.outer_map_type_baidu_box);
        ((ImageView) baiduBox.findViewById(R.id.map_app_item_icon)).setImageResource(
                R.drawable.ic_map_logo_baidu_128dp);
        ((TextView) baiduBox.findViewById(R.id.map_app_item_name)).setText(
                R.string.map_provider_baidu);
        final View amapBox = view.findViewById(R.id.outer_map_type_amap_box);
        ((ImageView) amapBox.findViewById(R.id.map_app_item_icon)).setImageResource(
                R.drawable.ic_map_logo_amap_128dp);
        ((TextView) amapBox.findViewById(R.id.map_app_item_name)).setText(
                R.string.map_provider_amap);
        final View googleBox = view.findViewById(R.id.outer_map_type_google_box);
        ((ImageView) googleBox.findViewById(R.id.map_app_item_icon)).setImageResource(
                R.drawable.ic_map_logo_google_128dp);
        ((TextView) googleBox.findViewById(R.id.map_app_item_name)).setText(
                R.string.map_provider_google);

        // When Google is disabled, its row is hidden and left out of the selection group, so it
        // can never be selected.
        final boolean googleEnabled = MapConfig.getSetting(MapConfig.googleEnabled);
        final View[] views;
        if (googleEnabled) {
            googleBox.setVisibility(View.VISIBLE);
            views = new View[]{baiduBox, amapBox, googleBox};
        } else {
            googleBox.setVisibility(View.GONE);
            views = new View[]{baiduBox, amapBox};
        }

        mapTypeGroup = SelectionGroup.createFromBindings(new ViewBinder.BindingSpec[]{
                        new ViewBinder.BindingSpec.DrawableSpec(R.id.map_app_item_icon_box,
                                BookNavigator.shadowDrawable,
                                BookNavigator.shadowSelectedDrawable),
                        new ViewBinder.BindingSpec.TextColorSpec(R.id.map_app_item_name, 0,
                                R.color.colorAccent),
                }, R.id.map_app_item_box, new Selectable2.OnCheckChangeListener() {

                    @Override
                    public boolean onCheckChanged(Selectable2 selectable, boolean checked,
                                                  boolean fromUser) {
                        // Unchecking a row does nothing. Checking any row clears an earlier "no
                        // app" error and shows the confirm button again.
                        if (!checked) {
                            return false;
                        }
                        noAppText.setVisibility(View.INVISIBLE);
                        confirmButton.setVisibility(View.VISIBLE);
                        return true;
                    }
                }, views
        );

        // Maps the saved provider to a row id. A saved GOOGLE choice with Google disabled is
        // rewritten to BAIDU in the config and falls through to the default branch, so the Baidu
        // row is selected.
        final int mapId;
        switch (config.getMapType()) {
            case AMAP:
                mapId = R.id.outer_map_type_amap_box;
                break;
            case GOOGLE:
                if (googleEnabled) {
                    mapId = R.id.outer_map_type_google_box;
                    break;
                } else {
                    config.setMapType(MapProvider.BAIDU);
                }
            default:
                mapId = R.id.outer_map_type_baidu_box;
        }
        mapTypeGroup.setSelectedId(mapId);

        moveTypeGroup = SelectionGroup.createFromIds(view, BookNavigator.shadowSelectedDrawable,
                null, null, new int[]{
                        R.id.outer_map_move_type_car_box,
                        R.id.outer_map_move_type_bike_box,
                        R.id.outer_map_move_type_walk_box
                });

        // Bike is the default. Any saved move type other than CAR or WALK selects the bike row.
        int moveId = R.id.outer_map_move_type_bike_box;
        switch (config.getMoveType()) {
            case CAR:
                moveId = R.id.outer_map_move_type_car_box;
                break;
            case WALK:
                moveId = R.id.outer_map_move_type_walk_box;
                break;
        }
        moveTypeGroup.setSelectedId(moveId);

        return view;
    }

    @Override
    protected void readArguments() {
        super.readArguments();
        final Bundle bundle = getArguments();

        // Absent keys give 0, which onCreateDialog treats as no location.
        target.lat = bundle.getDouble("lat", 0);
        target.lng = bundle.getDouble("lng", 0);
    }

    /**
     * Reached after the map app started by MapJumper returns, since the jump was launched with
     * this dialog as the fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // dismiss, whatever happened
        dismiss();
    }

    @Override
    protected void notifyCancelled() {
        super.notifyCancelled();
        dismiss();
    }

    /**
     * Gathers a start point, converts the two selections and launches the jump. The start point
     * may be null, for example when no provider has a last known fix, and it is passed on as null.
     */
    protected void onConfirm() {
        final LocationManager locationManager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);
        ProviderLocation location = null;
        if (locationManager != null) {
            final Location gpsLocation = locationManager.getLastKnownLocation(
                    LocationManager.GPS_PROVIDER);
            final Location netLocation = locationManager.getLastKnownLocation(
                    LocationManager.NETWORK_PROVIDER);
            // A GPS fix wins over a network fix. Both lookups run even when the GPS one succeeds.
            if (gpsLocation != null) {
                location = new ProviderLocation(gpsLocation);
            } else if (netLocation != null) {
                location = new ProviderLocation(netLocation);
            }
        }

        final long mapId = mapTypeGroup.getSelectedId();
        final long moveId = moveTypeGroup.getSelectedId();

        // Compared by id, because the selection groups return the selected view id. An unknown id
        // falls back to BAIDU, as the unknown move id falls back to BIKE below.
        final MapProvider mapType;
        if (R.id.outer_map_type_baidu_box == mapId) {
            mapType = MapProvider.BAIDU;
        } else if (R.id.outer_map_type_amap_box == mapId) {
            mapType = MapProvider.AMAP;
        } else if (R.id.outer_map_type_google_box == mapId) {
            mapType = MapProvider.GOOGLE;
        } else {
            mapType = MapProvider.BAIDU;
        }

        final MapMoveType moveType;
        if (R.id.outer_map_move_type_car_box == moveId) {
            moveType = MapMoveType.CAR;
        } else if (R.id.outer_map_move_type_bike_box == moveId) {
            moveType = MapMoveType.BIKE;
        } else if (R.id.outer_map_move_type_walk_box == moveId) {
            moveType = MapMoveType.WALK;
        } else {
            moveType = MapMoveType.BIKE;
        }

        final Position2D destination = new Position2D(target.lat, target.lng);
        final MapJumper.JumpResult result = MapJumper.startMapJump(this, mapType,
                location, destination, moveType);
        // Any result other than SUCCESS is reported as the chosen app being unavailable, and the
        // dialog stays open.
        if (MapJumper.JumpResult.SUCCESS != result) {
            showNoAppError(mapType);
        } else {
            finishWithSelection(mapType, moveType);
        }
    }

    /**
     * The choices are saved only after a successful jump, so a failed provider never becomes the
     * next default.
     */
    private void finishWithSelection(@NonNull MapProvider mapType, @NonNull MapMoveType moveType) {
        final MapConfig.OuterMapConfig config = MapConfig.getOuterMapConfig();
        config.setMapType(mapType);
        config.setMoveType(moveType);
        dismiss();
    }

    /**
     * Hiding confirm stops a retry with the same missing app. The check listener restores it once
     * another row is checked.
     */
    private void showNoAppError(@NonNull MapProvider mapType) {
        noAppText.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
        final String prompt = getString(R.string.outer_map_no_app, DrawableFactory.resolve(mapType.getNameDesc()));
        noAppText.setText(prompt);
    }

    /**
     * Mutable holder for the destination coordinates. It starts at 0,0.
     */
    private class Target {

        double lat;
        double lng;
    }
}
