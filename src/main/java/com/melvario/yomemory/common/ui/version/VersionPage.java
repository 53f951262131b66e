/*
 * Controller of the version-edit page. It creates a VersionModel from the start Uri and a
 * VersionPageView. When the view asks, it opens a text-input dialog for the code, name or
 * description, and it writes each accepted answer into the model before sending a change notice.
 * The toolbar's done item serializes the edited version back to JSON under "version", the same key
 * the model parses. It then sets that as the activity's OK result and calls jumpToExternalApp.
 */
package com.melvario.yomemory.common.ui.version;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomController;

import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.Model;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;

public class VersionPage extends YomController {

    /**
     * These keys are matched against request.name in onRequestResult. Because they are final and
     * initialized with constants, they can serve as switch labels.
     */
    private final String codeRequestKey = "VersionEdit.CODE_REQ";
    private final String nameRequestKey = "VersionEdit.NAME_REQ";
    private final String descRequestKey = "VersionEdit.DESC_REQ";

    public VersionPage() {
    }

    @NonNull
    @Override
    public VersionModel createModel(Uri startUri) {
        return new VersionModel(startUri);
    }

    @Override
    public VersionPageView createMvcView() {
        return new VersionPageView(this);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        final Menu menu = toolbar.getMenu();
        // Clearing first keeps repeated calls from inflating the done menu twice.
        menu.clear();
        toolbar.setTitle(R.string.version_info);
        toolbar.inflateMenu(R.menu.common_done_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (R.id.menu_done == item.getItemId()) {
                    saveAndFinish();
                }
                return false;
            }
        });
        return true;
    }

    void releaseView() {
        // Prefills the dialog with the current code from the new version. The answer comes back
        // through onRequestResult, keyed by codeRequestKey.
        UiUtil.showTextInputDialog(
                this,
                R.string.version_code,
                ((VersionModel) getModel()).getNewVersion().getCode(),
                R.string.version_code,
                -1,
                getRequestCode(codeRequestKey));
    }

    void scheduleEvent() {
        UiUtil.showTextInputDialog(
                this,
                R.string.version_name,
                ((VersionModel) getModel()).getNewVersion().getName(),
                R.string.version_name,
                -1,
                getRequestCode(nameRequestKey));
    }

    void showDescDialog() {
        UiUtil.showTextInputDialog(
                this,
                R.string.version_desc,
                ((VersionModel) getModel()).getNewVersion().getDescription(),
                R.string.version_desc,
                -1,
                getRequestCode(descRequestKey));
    }

    /**
     * Marks the model NORMAL on every load, then sends a change notice tagged "loadData".
     */
    @Override
    protected void loadData() {
        ((VersionModel) getModel()).setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    @Override
    public void onRequestResult(@NonNull AbstractModel.Request request, int resultCode, Intent data) {
        // Cancelled dialogs and empty answers leave the model untouched and send no notice.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        final String newValue = data.getStringExtra("new_value");
        if (ObjectUtils.isEmpty(newValue)) {
            return;
        }
        final VersionModel model = (VersionModel) getModel();
        switch (request.name) {
            case codeRequestKey:
                model.setCode(newValue);
                break;
            case nameRequestKey:
                model.setName(newValue);
                break;
            case descRequestKey:
                model.setDesc(newValue);
                break;
            default:
                // An unknown request name returns before notifyChange, so only the three known
                // edits trigger a notice.
                return;
        }
        notifyChange("onActivityResult");
    }

    @NonNull
    @Override
    public String getPageName() {
        return "VersionEdit";
    }

    private void saveAndFinish() {
        final Intent intent = new Intent();
        // The extra key "version" matches the parameter VersionModel parses, so the same JSON form
        // of AddonInfo goes in and comes out.
        intent.putExtra("version", new Gson().toJson(((VersionModel) getModel()).getNewVersion()));
        getActivity().setResult(Activity.RESULT_OK, intent);
        jumpToExternalApp();
    }
}
