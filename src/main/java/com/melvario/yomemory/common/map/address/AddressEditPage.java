/*
 * Page controller for the address editor. It creates an AddressEditModel and an
 * AddressEditController view. In loadData it parses the district JSON asset into the model and
 * publishes the load status. The toolbar's Done item serializes the model's new position to JSON
 * and returns it to the calling activity under the "new_value" extra.
 */
package com.melvario.yomemory.common.map.address;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomController;

import java.util.LinkedHashMap;
import java.util.List;

import org.melvario.cache.FileUtils;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;

public class AddressEditPage extends YomController implements Marker2 {

    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        // The typed factory is separate so a subclass can override it and still return an
        // AddressEditModel.
        return createModel24(uri);
    }

    @NonNull
    public AddressEditModel createModel24(Uri uri) {
        return new AddressEditModel(uri);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbarView) {
        // The menu is cleared first so calling this again does not inflate the Done item twice.
        toolbarView.getMenu().clear();

        toolbarView.setTitle(R.string.ui_address_edit);
        toolbarView.inflateMenu(R.menu.common_done_menu);
        toolbarView.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_done:
                        releaseView();
                        return true;

                    default: {
                        return false;
                    }
                }
            }
        });
        return true;
    }

    @NonNull
    @Override
    public String getPageName() {
        return "AddressEdit";
    }

    @Override
    public AddressEditController createMvcView() {
        return createAddressController();
    }

    public AddressEditController createAddressController() {
        return new AddressEditController(this);
    }

    @Override
    protected void loadData() {
        AddressEditModel model = (AddressEditModel) getModel();
        try {
            // Gson needs the TypeToken to recover the nested generic type. Requesting
            // LinkedHashMap keeps provinces and cities in file order, which the index-based picker
            // depends on.
            model.setDistrictData(new Gson().<LinkedHashMap<String, LinkedHashMap<String, List<String>>>>fromJson(
                    FileUtils.TextFile.readAssetText(getContext(), "china_district.json"),
                    new TypeToken<LinkedHashMap<String, LinkedHashMap<String, List<String>>>>() {
                    }.getType()));
            // NORMAL is set only after parsing and setDistrictData have both finished.
            model.setStatus(Model.LoadState.NORMAL);

        } catch (JsonSyntaxException e) {
            ((AddressEditModel) getModel()).setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        }
        // Runs after either outcome, so the view re-reads the status whether parsing succeeded or
        // not.
        notifyChange("loadData");
    }

    private void releaseView() {
        // Only the edited new position is returned. The caller parses this JSON back from the
        // "new_value" extra.
        String newValue = new Gson().toJson(((AddressEditModel) getModel()).getNewPosition());
        Intent intent = new Intent();
        intent.putExtra("new_value", newValue);
        // The result is placed on the host activity before the page leaves through
        // jumpToExternalApp.
        getActivity().setResult(Activity.RESULT_OK, intent);
        jumpToExternalApp();
    }

}
