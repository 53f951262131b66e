/*
 * Drives the settings screen through its deep link and checks that the exit-hint switch, its two
 * labels and the stored app setting stay in step, then that two boxes start the expected pages.
 * The first test reads the setting both through AppConfigModel and straight from SettingsStore, so
 * the view, the model and the store are all checked. The second reads intents back from
 * Robolectric's shadow activity in the order they were started. Each test launches its own screen;
 * the settings store is the only state the tests touch in common.
 */
package com.melvario.yomemory.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.util.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings page: its exit-hint switch is stored in the app settings, and its boxes open the map pages. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigPageTest {

    @Test
    public void exitHintSwitchIsStoredAndShown() throws Exception {
        final Activity screen = SharedScreens.launch("yomemory://ui/config");
        final TextView enable = (TextView) screen.findViewById(R.id.common_switch_status_enable);
        final TextView disable = (TextView) screen.findViewById(R.id.common_switch_status_disable);
        // Before any tap the hint is on and the disable label is blank: only the label of the
        // active side carries text, as the checks after the tap show from the other side.
        assertTrue(AppConfigModel.isAppExitHintEnabled());
        assertEquals("", disable.getText().toString());

        // One tap on the switch flips the stored value from true to false, which the model then
        // reads back.
        screen.findViewById(R.id.common_switch_status_value).performClick();
        assertFalse(AppConfigModel.isAppExitHintEnabled());
        assertEquals("", enable.getText().toString());
        assertEquals(screen.getString(R.string.app_exit_hint_disable), disable.getText().toString());
        assertEquals(screen.getString(R.string.app_exit_hint_disable_description),
                ((TextView) screen.findViewById(R.id.common_switch_hint_text)).getText().toString());

        // a tap on a label sets that side, whatever the switch shows
        enable.performClick();
        // A second tap on the same label must leave it enabled; a toggle would end on false and
        // fail the next two checks.
        enable.performClick();
        // Reads the raw settings map rather than the model, so the change must have reached the
        // store itself.
        assertTrue((Boolean) SettingsStore.getAppSettings().get(ConfigKeys.appExitHint));
        assertTrue(((android.widget.Switch) screen.findViewById(R.id.common_switch_status_value)).isChecked());
    }

    @Test
    public void mapBoxesOpenTheirPages() throws Exception {
        final Activity screen = SharedScreens.launch("yomemory://ui/config");
        screen.findViewById(R.id.map_config_offline_box).performClick();
        // getNextStartedActivity takes started intents in order, so reading one after each click
        // pairs each intent with the box that started it.
        final Intent offline = shadowOf(screen).getNextStartedActivity();
        screen.findViewById(R.id.map_config_button_box).performClick();
        final Intent ui = shadowOf(screen).getNextStartedActivity();
        assertEquals("yomemory://ui/map_offline_data", offline.getData().toString());
        assertEquals("yomemory://ui/map_ui_config", ui.getData().toString());
    }
}
