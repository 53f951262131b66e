/*
 * Base edit page for one stored GPS item's basic data: its name, its description, and the
 * coordinates and address of its begin and end points. AddressEditor changes a point on the item
 * held in the model; updatePoint then saves it through the edit source and refreshes the matching
 * address on the main thread. Name and description edits go through saveBasicInfo, which writes
 * both to the table and then runs refreshView on the main thread. Both paths set the model's
 * second flag and end in onBasicInfoChanged.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.GpsTable;
import com.melvario.yomemory.common.book.gps.TrackTableManager;

import org.melvario.location.AddressInfo;
import org.melvario.location.GeoPoint3D;
import org.melvario.location.Position3D;
import org.melvario.location.ProviderLocation;
import org.melvario.model.MapEntry;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ThreadMode2;

public abstract class GpsObjBasicInfoEditPage<T extends GpsItem,
        M extends GpsObjEditState<T> & GpsStoreProvider & Flagged,
        V extends GpsObjEditPresenter<T, M>> extends AbstractGpsObjEditPage<T, M, V> {
    /**
     * One editor per page instance, created in the instance initializer and returned by
     * getAddressEditor.
     */
    private AddressEditor addressEditor;

    {
        addressEditor = new AddressEditor();
    }

    @SuppressWarnings("RefusedBequest")
    @Override
    protected final void loadData() {
        super.loadData();
        M model = getControllerModel();
        // The item itself is loaded by the superclass; a page still pending or loading at this
        // point is simply shown as normal.
        if (Model.LoadState.NEED_LOAD == model.getStatus()
                || Model.LoadState.LOADING == model.getStatus()) {
            model.setStatus(Model.LoadState.NORMAL);
            notifyChange("loadData");
        }
    }

    protected void saveBasicInfo() {
        T tag = getControllerModel().getTargetInfo();
        TrackTableManager trackManager = getEditSource();
        GpsTable table = ((GpsTable) trackManager.getTable());
        // The name goes to the table's begin column and the description to its end column.
        trackManager.updateFields(tag,
                MapEntry.of(table.getBeginColumn(), tag.getName()),
                MapEntry.of(table.getEndColumn(), tag.getDesc()));
        // View work is posted to the main thread; the table update above runs on the caller's
        // thread.
        UiUtil.runOnThread(getPageName() + ".saveBasicInfo()", ThreadMode2.MAIN, new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });
    }

    protected void openElevationFix() {
        M model = getControllerModel();
        T trackData = model.getTargetInfo();
        Bundle extras = new Bundle();
        extras.putLong("book", model.getBookId());
        extras.putString("time", trackData.getBeginLocation().getTime()
                + "-" + trackData.getEndLocation().getTime());
        extras.putString("type", model.getGpsService().getCode());
        FragmentFactory.startPageWithAction(this, "ele_fix", extras,
                Intent.ACTION_EDIT, 0);
    }

    AddressEditor getAddressEditor() {
        return addressEditor;
    }

    protected abstract void onBasicInfoChanged();

    /**
     * Stores the changed begin or end location; if the store reports failure, nothing is flagged
     * or refreshed.
     */
    protected void updatePoint(boolean isBegin) {
        M model = getControllerModel();
        T trackData = model.getTargetInfo();
        TrackTableManager trackManager = getEditSource();
        final ProviderLocation point = getAddressEditor().pointOf(isBegin);
        boolean success = isBegin ? trackManager.updateStartLocation(trackData, point) :
                trackManager.updateEndLocation(trackData, point);
        if (!success) {
            return;
        }
        // Sets the model's second flag after a saved change; refreshView sets it too.
        model.getFlags().enableSecond();
        final boolean finalBegin = isBegin;
        UiUtil.runOnThread(getPageName() + ".updateBasicInfo()", ThreadMode2.MAIN, new Runnable() {
            @Override
            public void run() {
                GpsObjEditPresenter<T, M> view = getControllerView();
                // The view may be gone by the time the posted task runs; nothing is then refreshed
                // and onBasicInfoChanged is skipped.
                if (view == null) {
                    return;
                }
                if (finalBegin) {
                    view.refreshBeginAddress();
                } else {
                    view.refreshEndAddress();
                }
                onBasicInfoChanged();
            }
        });
    }

    protected void refreshView() {
        getControllerModel().getFlags().enableSecond();
        GpsObjEditPresenter<T, M> view = getControllerView();
        if (view == null) {
            return;
        }
        view.onDataChanged();
        onBasicInfoChanged();
    }

    /**
     * Returns the duplicate hint text when another row already has this name in the begin column,
     * or null when the name is free.
     */
    protected String checkDuplicateTag(String name) {
        GpsTable table = (GpsTable) getEditSource().getTable();
        final boolean duplicated = getEditSource().getExists().hasOtherRow(
                getControllerModel().getTargetInfo(), table.getBeginColumn(), name);
        if (duplicated) {
            return getContext().getString(R.string.tag_attr_edit_duplicate_hint);
        }
        return null;
    }

    /**
     * Edits the begin or end point of the current track and saves the change.
     */
    protected class AddressEditor {
        private ProviderLocation pointOf(boolean isBegin) {
            T trackData = getControllerModel().getTargetInfo();
            return isBegin ? trackData.getBeginLocation() : trackData.getEndLocation();
        }

        @NonNull
        AddressInfo addressOf(boolean isBegin) {
            ProviderLocation ploc = pointOf(isBegin);
            AddressInfo loc = ploc.getAddressDetail();
            // A point without address detail gets an empty AddressInfo written back to it, so the
            // with* calls below have a base to derive from.
            if (AddressInfo.NULL == loc) {
                loc = new AddressInfo("", "", "");
                ploc.setAddress(ploc.getAddress(), loc);
            }
            return loc;
        }

        void setPosition(boolean isBegin, Position3D loc) {
            // The given position must be a GeoPoint3D; any other Position3D fails the cast.
            pointOf(isBegin).setPoint((GeoPoint3D) loc);
            updatePoint(isBegin);
        }

        void setRegion(boolean isBegin, @NonNull String province, @NonNull String city,
                             @NonNull String district) {
            AddressInfo loc = addressOf(isBegin);
            loc = loc.withArea(province, city, district);
            setAddress(isBegin, loc);
        }

        void setCity(boolean isBegin, @Nullable String province) {
            AddressInfo loc = addressOf(isBegin);
            loc = loc.withCity(province);
            if (ObjectUtils.isEmpty(province)) {
                // An empty value also clears the district.
                loc = loc.withDistrict(null);
            }
            setAddress(isBegin, loc);
        }

        void setDistrict(boolean isBegin, @Nullable String city) {
            AddressInfo loc = addressOf(isBegin);
            loc = loc.withDistrict(city);
            setAddress(isBegin, loc);
        }

        void setStreet(boolean isBegin, String district) {
            AddressInfo loc = addressOf(isBegin);
            loc = loc.withStreet(district);
            setAddress(isBegin, loc);
        }

        void setHouseNumber(boolean isBegin, String street) {
            AddressInfo loc = addressOf(isBegin);
            loc = loc.withHouseNumber(street);
            setAddress(isBegin, loc);
        }

        void setAddress(boolean isBegin, AddressInfo address) {
            ProviderLocation ploc = pointOf(isBegin);
            // The new detail is stored with a null address text, then the point is saved and its
            // view refreshed.
            ploc.setAddress(null, address);
            updatePoint(isBegin);
        }

        /**
         * Sets the name on the item, saves it, and always returns null.
         */
        String validateBeginName(String name) {
            T tag = getControllerModel().getTargetInfo();
            tag.setName(name);
            saveBasicInfo();
            return null;
        }

        String validateEndName(String desc) {
            T tag = getControllerModel().getTargetInfo();
            tag.setDesc(desc);
            saveBasicInfo();
            return null;
        }
    }
}
