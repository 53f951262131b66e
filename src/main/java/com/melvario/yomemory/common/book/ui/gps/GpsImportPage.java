/*
 * Base page for choosing GPS data to import and returning the chosen path to the calling activity.
 * scheduleEvent opens the app's file picker, writes the picked value into the model's path and
 * then sends a "pickPath" change notice. releaseView rebuilds the toolbar menu so the done item
 * appears only once the model's first flag is set and a path is present. Tapping done sends the
 * path and the GPS offset code back as the activity result and leaves the page.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.ui.pick.FilePickModel;
import com.melvario.yomemory.common.ui.pick.PickModel;

import org.melvario.model.DrawableFactory;
import org.melvario.model.Message2;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.util.ObjectUtils;

public abstract class GpsImportPage<M extends GpsImportModel, V extends GpsImportView<M>>
        extends BookDependentPage<M, V> implements Marker2 {
    /**
     * Request key passed to createRequestCode, built from the page name so the picker result
     * reaches this page's handler.
     */
    private final String dirPickRequest = getPageName() + ".DIR_PICK_REQ";

    @SuppressWarnings("RefusedBequest")
    @Override
    protected void loadData() {
        // Nothing is read from storage here; the page is marked loaded at once and the view is
        // told to redraw.
        getControllerModel().setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.setTitle(DrawableFactory.resolve(getTitle()));
        // Rebuilds the menu right away so the done item matches the current model; with no toolbar
        // attached yet it does nothing.
        releaseView();
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() != R.id.menu_done) {
                    return false;
                }
                returnPath();
                return true;
            }
        });
        return true;
    }

    protected abstract Message2 getTitle();

    void releaseView() {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.getMenu().clear();
        M model = getControllerModel();
        if (!model.getFlags().isFirst()) {
            return;
        }
        // Without a path there is nothing to return, so the done item stays hidden.
        if (ObjectUtils.isEmpty(model.getPath())) {
            return;
        }
        toolbar.inflateMenu(R.menu.common_done_menu);
    }

    protected void returnPath() {
        M model = getControllerModel();
        Intent result = new Intent();
        result.putExtra("path", model.getPath());
        // The offset is sent as its code under "gps_offset", next to the path under "path".
        result.putExtra("gps_offset", model.getGpsOffset().getCode());
        getActivity().setResult(Activity.RESULT_OK, result);
        jumpToExternalApp();
    }

    protected abstract Message2 getPickTitle();

    void scheduleEvent() {
        // Pre-selects the current path and asks for files and directories, with multiple selection
        // allowed.
        Uri pickUri = new UrlBuilder("yomemory", "ui")
                .setPath("file_pick")
                .addParam("old_value", getControllerModel().getPath())
                .addParam("accept_mode", FilePickModel.AcceptMode.BOTH.name())
                .addParam("selection", PickModel.SelectionMode.MULTI.name())
                .addParam("title", DrawableFactory.resolve(getPickTitle()))
                .toUri();
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setData(pickUri);
        startActivityForResult(pickIntent, createRequestCode(dirPickRequest, new ActivityResultHandler.AsyncResultHandler() {
            @Override
            protected void onValueSelected(@NonNull String value) {
                // An empty pick leaves the current path untouched and sends no change notice.
                if (ObjectUtils.isEmpty(value)) {
                    return;
                }
                M model = getControllerModel();
                model.setPath(value);
                notifyChange("pickPath");
            }
        }));
    }
}
