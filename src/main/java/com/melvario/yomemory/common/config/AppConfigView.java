/*
 * Builds the config page layout and wires its controls. A long-press on the title opens the lab
 * page, but only when the loaded server config enables a lab switch. A SwitchItemView is bound to
 * the app exit-hint setting, and two boxes ask the owning AppConfigPage to open sub-pages. The
 * switch items are kept in a list so that destroy, save-state and restore-state calls fan out to
 * each of them.
 */
package com.melvario.yomemory.common.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.BasicActivity;
import com.melvario.yomemory.common.app.LabPage;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.Message2;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.StateHandler;

public class AppConfigView extends FragmentView<AppConfigModel> implements StateHandler {

    /**
     * Every SwitchItemView created in createView; lifecycle callbacks iterate this list.
     */
    private final List<SwitchItemView> switches = new ArrayList<>();

    /**
     * One listener is shared by both map boxes and tells them apart by view id.
     */
    private MapButtonClickListener clickListener = new MapButtonClickListener();

    public AppConfigView(@NonNull AppConfigPage page) {
        super(page);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup parent) {
        final ViewGroup frame = (ViewGroup) inflater.inflate(R.layout.app_config_page, null);
        final View title = findView(frame, R.id.app_config_title);
        // The config may not have loaded yet. With no config or no lab block, the title gets no
        // long-press handler at all.
        final AppConfig appConfig = AppConfigLoader.getCurrent();
        final AppConfig.LabConfig lab = appConfig != null ? appConfig.getLab() : null;
        // Any one of the four lab flags is enough: for example, only mapCluster being true still
        // adds the long-press.
        if (lab != null && (lab.storageDir || lab.googleMapEngine || lab.mapAllData || lab.mapCluster)) {
            title.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final Activity activity = getActivity();
                    if (activity == null) {
                        // Returns true even without an activity, so the long press still counts as
                        // consumed.
                        return true;
                    }
                    final Intent intent = new Intent(activity, BasicActivity.class);
                    // The lab page is launched inside BasicActivity by passing LabPage's class
                    // name as the "page" extra.
                    intent.putExtra("page", LabPage.class.getName());
                    activity.startActivity(intent);
                    return true;
                }
            });
        }

        // The switch item replaces the box's children with its own layout and shows the stored
        // value immediately.
        switches.add(new SwitchItemView(findView(frame, R.id.app_exit_config_box),
                new SwitchSetting.AppSwitchSetting(ConfigKeys.appExitHint),
                Message2.ofResId(R.string.app_exit_hint_disable),
                Message2.ofResId(R.string.app_exit_hint_disable_description),
                Message2.ofResId(R.string.app_exit_hint_enable),
                Message2.ofResId(R.string.app_exit_hint_enable_description))
        );
        findView(frame, R.id.map_config_offline_box).setOnClickListener(clickListener);
        findView(frame, R.id.map_config_button_box).setOnClickListener(clickListener);
        return frame;
    }

    @Override
    public void onDestroyView() {
        // Stopping each item turns its later click and restore callbacks into no-ops once the view
        // is gone.
        for (SwitchItemView switchView : switches) {
            switchView.stop();
        }
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
    }

    @Override
    public void restoreState(@NonNull Bundle state) {
        for (SwitchItemView switchView : switches) {
            switchView.restoreState(state);
        }
    }

    @Override
    public void saveState(@NonNull Bundle outState) {
        for (SwitchItemView switchView : switches) {
            switchView.saveState(outState);
        }
    }

    private class MapButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // With no owning page the click is ignored.
            final AppConfigPage page = (AppConfigPage) getOwner();
            if (page == null) {
                return;
            }
            // Clicks from any view other than these two boxes do nothing.
            switch (v.getId()) {
                case R.id.map_config_button_box:
                    page.showUiConfigPage();
                    break;
                case R.id.map_config_offline_box:
                    page.showOfflineDataPage();
                    break;
            }
        }
    }
}
