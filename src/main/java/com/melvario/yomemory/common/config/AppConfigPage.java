/*
 * Controller for the settings page. It creates the AppConfigModel and AppConfigView pair, sets up
 * the toolbar with the config title and menu, and opens the offline-data and map-UI sub-pages when
 * the view asks. Loading does no network work: loadData only marks the model NORMAL and announces
 * the change.
 */
package com.melvario.yomemory.common.config;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.app.YomController;

import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class AppConfigPage extends YomController {

    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return newModel(uri);
    }

    @Override
    public AppConfigView createMvcView() {
        return newView();
    }

    public AppConfigView newView() {
        return new AppConfigView(this);
    }

    @NonNull
    public AppConfigModel newModel(Uri uri) {
        return new AppConfigModel(uri);
    }

    @Override
    protected void loadData() {
        ((AppConfigModel) getControllerModel()).setStatus(Model.LoadState.NORMAL);
        // The change is announced after the status is set, so observers already see NORMAL.
        notifyChange("loadData");
    }

    @Nullable
    @Override
    public Toolbar getToolbar() {
        // Without a host activity there is no toolbar to look up, so the page has none.
        final Activity activity = getHostActivity();
        if (activity == null) {
            return null;
        }
        final Toolbar activityToolbar = (Toolbar) activity.findViewById(R.id.activity_toolbar);
        final Toolbar pageToolbar = (Toolbar) activity.findViewById(R.id.common_page_toolbar);
        // The activity-level toolbar wins, and when both exist the page's own toolbar is hidden so
        // only one shows. If neither is found, pageToolbar is null and null is returned.
        if (activityToolbar != null) {
            if (pageToolbar != null) {
                pageToolbar.setVisibility(View.GONE);
            }
            return activityToolbar;
        }
        return pageToolbar;
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        final Menu menu = toolbar.getMenu();
        // Clearing first keeps repeated calls from stacking a second copy of the inflated menu
        // items.
        menu.clear();
        toolbar.setTitle(R.string.ui_config);
        toolbar.inflateMenu(R.menu.home_config_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the app-info item is handled here; returning false for other items leaves
                // them unconsumed.
                if (item.getItemId() == R.id.menu_app_info) {
                    YomApp.showIntroAnimation(getHostActivity());
                    return true;
                }
                return false;
            }
        });
        return true;
    }

    void showOfflineDataPage() {
        // Package-private so AppConfigView's click listener can open these pages by their
        // registered page names.
        FragmentFactory.startPageFromFragment(this, "map_offline_data", null);
    }

    void showUiConfigPage() {
        FragmentFactory.startPageFromFragment(this, "map_ui_config", null);
    }

    @Override
    @NonNull
    public String getPageName() {
        return "Config";
    }
}
