/*
 * Position-editing page that shows a target's location on a map fragment and lets the user move it
 * by panning in edit mode, set its altitude by hand or from an online elevation query, edit its
 * address in another screen, and return the new position as JSON. createPlugins builds the map
 * fragment and attaches the map listener; loadData, updateMapLayers and showObjectLocation place
 * the marker and the camera, but only when the model status is NORMAL. The generic factories cast
 * a plain PositionModel and PositionEditorView to M and V. Elevation queries go through a lazily
 * created Volley queue whose response listener writes the rounded altitude and refreshes on the UI
 * thread.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.LayerBase;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.marker.PositionLayerItem;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.position.TimedMapPosition;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.melvario.location.GeoPoint2;
import org.melvario.location.GeoPoint3D;
import org.melvario.location.Position3D;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.ViewController;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ThreadMode2;

public class PositionEditorPage<M extends PositionModel, V extends PositionEditorView<M>>
        extends PositionViewerPage implements Marker2 {

    protected MapTangramFragment mapBox;
    @NonNull
    protected final EntityLayer.MarkerLayer mapLayers = EntityLayer.createMarkerLayer(new MarkerLayerItem[0]);
    /**
     * Created on the first elevation query and stopped in onDestroy.
     */
    private RequestQueue volleyQueue;
    private PositionEditorPage<M, V>.ResponseListener responseListener;
    private PositionEditorPage<M, V>.ErrorListener errorListener;
    /**
     * Guards the lazy creation of the queue and listeners together with enqueuing each request.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private PositionEditorPage<M, V>.MapListener mapListener = new MapListener();

    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return createEditorModel(uri);
    }

    @NonNull
    @Override
    public PositionPage createPageModel(Uri uri) {
        return createEditorModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createViewModel();
    }

    @Override
    public PositionViewerView createView() {
        return createViewModel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.setTitle(R.string.position_edit_title);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                final int id = item.getItemId();
                switch (id) {
                    case R.id.menu_done:
                        finishWithResult();
                        break;
                }
                // False is returned even after done is handled, so the click is reported as not
                // consumed.
                return false;
            }
        });
        updateMenu();
        return true;
    }

    void updateMenu() {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) return;
        toolbar.getMenu().clear();
        // The done item is shown only while the model's first flag is set.
        if (((PositionModel) getModel()).getFlags().isFirst())
            toolbar.inflateMenu(R.menu.common_done_menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queue is null unless an elevation query has run.
        if (volleyQueue != null) volleyQueue.stop();
    }

    @NonNull
    @Override
    protected List<ViewController<?, ?>> createPlugins() {
        List<ViewController<?, ?>> plugins = super.createPlugins();
        // mapBox must exist before updateMapLayers and showObjectLocation, which both use it.
        mapBox = new MapTangramFragment(this, R.id.location_editor_map_box);
        updateMapLayers();
        plugins.add(mapBox);
        mapBox.addListener(mapListener);
        showObjectLocation();
        return plugins;
    }

    @Override
    protected boolean handleBackPress() {
        // In edit mode, back only leaves edit mode and refreshes; the page closes only when not
        // editing.
        if (!((PositionModel) getModel()).isEditMode()) return super.handleBackPress();
        ((PositionModel) getModel()).setEditMode(false);
        refreshStatus();
        return true;
    }

    @Override
    public void onRequestResult(@NonNull AbstractModel.Request request, int resultCode, Intent data) {
        PositionModel model = (PositionModel) getModel();
        if ("PositionEditor.INPUT_ALTITUDE_REQ".equals(request.name) && Activity.RESULT_OK == resultCode) {
            String altitude = data.getStringExtra("new_value");
            model.setAltitude(ObjectUtils.isEmpty(altitude)
                    ? 0.0 : ObjectUtils.toDouble(altitude, 0.0));
            refreshStatus();
            return;
        }
        super.onRequestResult(request, resultCode, data);
    }

    public V createViewModel() {
        // Unchecked cast: a subclass whose V is not this base view type must override this
        // factory.
        return (V) new PositionEditorView<M>(this);
    }

    @NonNull
    public M createEditorModel(Uri targetUrl) {
        // Unchecked cast: a subclass whose M is not the base PositionModel must override this
        // factory.
        return (M) new PositionModel(targetUrl);
    }

    @Override
    protected void loadData() {
        // The status is forced to NORMAL without loading anything, because updateMapLayers and
        // showObjectLocation do nothing in any other state.
        setAnimationEnabled(false);
        ((PositionModel) getModel()).setStatus(Model.LoadState.NORMAL);
        updateMapLayers();
        showObjectLocation();
        notifyChange("loadData");
    }

    void showEditMenu(@NonNull View view) {
        Activity ac = getHostActivity();
        if (ac == null) return;
        // A positive altitude goes straight to manual input; only a zero or negative altitude
        // offers the query-or-edit popup.
        if (((PositionModel) getModel()).getNewPosition().getAltitude() > 0) {
            inputAltitude();
            return;
        }
        final String q = ac.getString(R.string.menu_query);
        final String m = ac.getString(R.string.menu_edit);
        UiUtil.showPopupMenu(ac, view, new String[]{q, m}, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = String.valueOf(item.getTitle());
                // Popup items are matched by their visible titles, since the menu is built from
                // plain strings.
                if (ObjectUtils.equalsLoosely(q, title)) queryElevation();
                else if (ObjectUtils.equalsLoosely(m, title)) inputAltitude();
                return false;
            }
        });
    }

    private void queryElevation() {
        FragmentActivity ac = getHostActivity();
        if (ac == null) return;
        // The write lock covers the lazy setup and the enqueue; start is called after the lock is
        // released.
        lock.writeLock().lock();
        try {
            if (volleyQueue == null) {
                volleyQueue = Volley.newRequestQueue(ac);
                responseListener = new ResponseListener();
                errorListener = new ErrorListener();
            }

            UrlBuilder builder = ElevationResponse.serviceUrl();
            builder.setPath("maps/api/elevation/json");
            // The locations parameter is "latitude,longitude" of the new position, for example
            // "35.1,139.2".
            builder.addParam("locations", ((PositionModel) getModel()).getNewPosition().getLatitude() + "," + ((PositionModel) getModel()).getNewPosition().getLongitude());
            builder.addParam("key", YomApp.getGoogleMapsApiKey());
            String url = builder.toUri().toString();

            JsonObjectRequest request = new JsonObjectRequest(url, null, responseListener, errorListener);
            volleyQueue.add(request);
        } finally {
            lock.writeLock().unlock();
        }
        volleyQueue.start();
    }

    private void inputAltitude() {
        UiUtil.showTextInputDialog(this,
                R.string.photo_edit_altitude_input_title,
                String.valueOf((int) ((PositionModel) getModel()).getNewPosition().getAltitude()),
                R.string.photo_edit_altitude_input_normal_hint,
                R.string.photo_edit_altitude_input_empty_hint,
                createRequestCode("PositionEditor.INPUT_ALTITUDE_REQ", new ActivityResultHandler.MainResultHandler() {
                    @Override
                    public void onValueSelected(@NonNull String value) {
                        // Same parsing rule as onRequestResult: empty text becomes 0.0.
                        double altitude = ObjectUtils.isEmpty(value) ? 0.0 : ObjectUtils.toDouble(value, 0.0);
                        ((PositionModel) getModel()).setAltitude(altitude);
                        refreshStatus();
                    }
                })
        );
    }

    void releaseView() {
        final PositionModel model = (PositionModel) getModel();
        Position3D position = model.getNewPosition();
        // The address editor receives the target URL and the current position as Gson JSON.
        Uri uri = new UrlBuilder("yomemory", "ui")
                .setPath("address_edit")
                .addParam("target", model.getTargetUrl())
                .addParam("position", new Gson().toJson(position))
                .toUri();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(uri);
        startActivityForResult(intent, createRequestCode("PositionEditor.ADDRESS_EDIT", new ActivityResultHandler.MainResultHandler() {
            @Override
            public void onValueSelected(@NonNull String value) {
                // An empty result clears both address fields; malformed JSON is logged and ignored
                // without a refresh.
                if (ObjectUtils.isEmpty(value)) model.setAddress(null, null);
                else {
                    Position3D position;
                    try {
                        position = new Gson().fromJson(value, Position3D.class);
                    } catch (JsonSyntaxException e) {
                        LogUtil.error("PositionEditor", "parse position failed: " + value, e);
                        return;
                    }
                    model.setAddress(position.getAddress(), position.getAddressDetail());
                }
                refreshStatus();
            }
        }));
    }

    private void finishWithResult() {
        Activity ac = getHostActivity();
        if (ac == null) return;
        Intent intent = new Intent();
        // The result is the new position serialized as JSON under "new_value", set before leaving
        // through jumpToExternalApp.
        intent.putExtra("new_value", new Gson().toJson(((PositionModel) getModel()).getNewPosition()));
        ac.setResult(Activity.RESULT_OK, intent);
        jumpToExternalApp();
    }

    void scheduleEvent() {
        final PositionModel model = (PositionModel) getModel();
        // The saved last position is what showObjectLocation falls back to when the model's new
        // position is empty.
        model.getPositionUiOption().setLastPosition(model.getNewPosition());
        saveUiOption();
        // Other components learn of the change through a LocationItem posted on the default
        // EventBus.
        EventBus.getDefault().post(new LocationItem(model.getTargetUrl(), model.getNewPosition()));
        // The menu refresh is posted to the main thread so scheduleEvent can be called from any
        // thread.
        UiUtil.runOnThread(getPageName() + ".saveEditLocation()", ThreadMode2.MAIN, new Runnable() {
            @Override
            public void run() {
                updateMenu();
            }
        });
    }

    @Override
    protected void showObjectLocation() {
        PositionModel model = (PositionModel) getModel();
        if (Model.LoadState.NORMAL != model.getStatus()) return;
        Position3D position = model.getNewPosition();
        // An empty new position falls back to the last position remembered in the UI options.
        if (ProviderLocation.isEmpty(position)) {
            position = model.getPositionUiOption().getLastPosition();
        }
        MapTangramModel mapTangramModel = mapBox.getModel();
        // Only a valid position sets the map's initial status, centred at zoom 10 with no
        // animation; otherwise the map keeps its default view.
        if (ProviderLocation.isValid((GeoPoint2) position)) mapTangramModel.setInitialStatus(
                new MapUpdate.MapUpdateBuilder().setCenter(position).setZoom(10.0F).setAnimateDuration(0).build()
        );
    }

    void updateMapLayers() {
        PositionModel model = (PositionModel) getModel();
        if (Model.LoadState.NORMAL != model.getStatus()) return;
        MapTangramModel mapTangramModel = mapBox.getModel();
        final Position3D position = model.getNewPosition();

        // Layers are cleared first, so an empty position leaves the map with no marker and the
        // camera unchanged.
        mapTangramModel.clearLayers();
        if (!ProviderLocation.isEmpty(position)) {
            mapTangramModel.setLayers(new LayerBase[]{EntityLayer.createLayer(new PositionLayerItem[]{
                    new PositionLayerItem.Builder().setPosition(position).build()})
            });
            mapTangramModel.setCameraUpdate(new MapUpdate.MapUpdateBuilder().
                    setCenter(position).setZoom(10.0F).build()
            );
        }
    }

    protected void refreshMenu() {
        updateMenu();
    }

    protected void cancelEditing() {
        updateMenu();
        scheduleEvent();
        mapLayers.clearItems();
        Position3D position = ((PositionModel) getModel()).getNewPosition();
        // A marker is added only for a valid position; otherwise the layer stays empty after
        // clearing.
        if (Position3D.isValid(position))
            mapLayers.addItem(new PositionLayerItem.Builder().setPosition(position).build());
        mapBox.refreshMap();
    }

    @NonNull
    @Override
    public String getPageName() {
        return "PositionEditor";
    }

    private class MapListener implements MapTangramFragment.MapStatusListener {
        @Override
        public void onMapStatusChange(@NonNull TimedMapPosition position) {
        }

        @Override
        public void onMapStatusFinish(@NonNull TimedMapPosition position) {
            // Map movement is ignored unless the model is in edit mode.
            if (!((PositionModel) getModel()).isEditMode())
                return;  // only detect position when editing
            GeoPoint3D centerOfScreen = position.getCenter();
            ((PositionModel) getModel()).setPoint(centerOfScreen);
            ((PositionEditorView) getControllerView()).onModelEvent((Model.ChangeEvent) null);
        }

        @Override
        public void shouldCluster(@NonNull TimedMapPosition position) {
        }
    }

    private class ResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            // A missing response object is only logged; unlike the error listener, no toast is
            // shown.
            if (response == null) {
                LogUtil.error(getPageName(), "query elevation failed, no response object", null);
                return;
            }
            Gson gson = new Gson();
            try {
                ElevationResponse elevationResponse = gson.fromJson(response.toString(),
                        ElevationResponse.class);
                // A non-OK status is thrown so that it shares the catch below, which only logs.
                if (ElevationResponse.ElevationStatus.OK != elevationResponse.status) {
                    throw new Exception("google server response: " + elevationResponse.status);
                }
                // Only the first result is used, rounded to one decimal: 1234.56 becomes 12345.6,
                // rounds to 12346 and is divided back to 1234.6.
                float elevation = elevationResponse.results[0].elevation;
                ((PositionModel) getModel()).setAltitude(Math.round(elevation * 10f) / 10.0);

                Activity ac = getHostActivity();
                // The refresh is skipped when the page no longer has an activity.
                if (ac != null) ac.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshStatus();
                    }
                });
            } catch (Exception e) {
                LogUtil.error(getPageName(), "process elevation response failed", e);
            }
        }
    }

    private class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            LogUtil.error(getPageName(), "query elevation failed", error);
            // Network or server errors are logged and also reported to the user with a toast.
            UiUtil.showToast(R.string.tip_ServerError_desc);
        }
    }

}
