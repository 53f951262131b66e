/*
 * Builds a track name from the addresses of its begin and end points. loadData starts reverse
 * geocoding for both positions and marks the page loaded without waiting. Each callback stores its
 * address and sets its flag, and fillAddressFields proceeds only after both have arrived. When
 * both names are still empty, it picks the first address level that differs between the two ends.
 * The done item formats the names into one string and returns it to the calling activity as
 * "new_value".
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.map.address.ReverseGeocoder;

import org.melvario.location.AddressInfo;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.UnsupportedModelException;
import org.melvario.util.ObjectUtils;

/**
 * GPS轨迹名称编辑页面类
 */
public class GpsNameEditPage
        extends YomController implements Marker2 {

    @Override
    @NonNull
    public StatefulModel createModel(Uri uri) {
        // createState throws UnsupportedModelException here, so a model is produced only where
        // createState is overridden.
        return createState(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createPresenter();
    }

    @NonNull
    public GpsAddressEditModel createState(Uri uri) {
        throw new UnsupportedModelException(this);
    }

    public GpsNameEditView createPresenter() {
        return new GpsNameEditView(this);
    }

    /**
     * Empty hook called after addresses are filled, just before the "updateAddress" notice.
     */
    void onAddressUpdated() {
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.setTitle(R.string.gps_name_edit_title);
        toolbar.inflateMenu(R.menu.common_done_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Activity activity = getHostActivity();
                if (activity == null) {
                    // Without a host activity the click is still consumed, but nothing is
                    // returned.
                    return true;
                }
                if (item.getItemId() == R.id.menu_done) {
                    GpsAddressEditModel model = (GpsAddressEditModel) getControllerModel();
                    // The result comes from the track_info_name_period_format resource, filled
                    // with the begin name and then the end name.
                    String newValue = activity.getResources().getString(
                            R.string.track_info_name_period_format,
                            model.getBeginName(), model.getEndName());
                    Intent intent = new Intent();
                    intent.putExtra("new_value", newValue);
                    activity.setResult(Activity.RESULT_OK, intent);
                    jumpToExternalApp();
                }
                return true;
            }
        });

        return true;
    }

    @SuppressWarnings("RefusedBequest")
    @Override
    protected void loadData() {
        final GpsAddressEditModel model = (GpsAddressEditModel) getControllerModel();
        // The two lookups run independently and may finish in either order; the flags make
        // whichever finishes second trigger the fill.
        new ReverseGeocoder().reverseGeocode(model.beginPosition, new ReverseGeocoder.GeocodeCallback() {
            @Override
            public void onAddressResolved(@NonNull String addr, @NonNull AddressInfo addrInfo) {
                model.beginPosition.setAddress(addr, addrInfo);
                model.beginAddressGot = true;
                fillAddressFields();
            }
        });
        new ReverseGeocoder().reverseGeocode(model.endPosition, new ReverseGeocoder.GeocodeCallback() {
            @Override
            public void onAddressResolved(@NonNull String addr, @NonNull AddressInfo addrInfo) {
                model.endPosition.setAddress(addr, addrInfo);
                model.endAddressGot = true;
                fillAddressFields();
            }
        });
        // Status becomes normal before any address resolves, so the view first renders without
        // them.
        model.setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    void fillAddressFields() {
        GpsAddressEditModel model = (GpsAddressEditModel) getControllerModel();
        // Returns until both lookups have reported, so names are never chosen from a single
        // address.
        if (!model.beginAddressGot || !model.endAddressGot) {
            return;
        }
        // Names already set on the model are kept; defaults are chosen only when both are empty.
        boolean isNewTitle = ObjectUtils.isEmpty(model.getBeginName())
                && ObjectUtils.isEmpty(model.getEndName());
        if (isNewTitle) {
            AddressInfo beginDetail = model.beginPosition.getAddressDetail();
            AddressInfo endDetail = model.endPosition.getAddressDetail();

            // Compares from the widest level down and uses the first that differs; for example,
            // two points in one province but in different cities get the two city names. If every
            // level matches, both names stay empty.
            if (!beginDetail.province.equals(endDetail.province)) {
                model.setBeginName(beginDetail.province);
                model.setEndName(endDetail.province);

            } else if (!beginDetail.city.equals(endDetail.city)) {
                model.setBeginName(beginDetail.city);
                model.setEndName(endDetail.city);
            } else if (!beginDetail.district.equals(endDetail.district)) {
                model.setBeginName(beginDetail.district);
                model.setEndName(endDetail.district);
            } else if (!beginDetail.street.equals(endDetail.street)) {
                model.setBeginName(beginDetail.street);
                model.setEndName(endDetail.street);
            } else if (!beginDetail.houseNumber.equals(endDetail.houseNumber)) {
                model.setBeginName(beginDetail.houseNumber);
                model.setEndName(endDetail.houseNumber);
            }
        }
        onAddressUpdated();
        notifyChange("updateAddress");
    }

    @NonNull
    @Override
    public String getPageName() {
        return "GpsNameEdit";
    }
}
