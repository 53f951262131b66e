/*
 * Adapts a boolean SettingsStore preference to the KeyedCheckable interface used by
 * SwitchItemView. Both subclasses read and write the value through SettingsStore:
 * ScopedSwitchSetting uses the settings of a given group, AppSwitchSetting the app-wide settings.
 * After each write, each subclass passes the new value on to an optional Checkable listener.
 * getKey returns a dotted full key built from a scope prefix and the pref's key and name fields.
 */
package com.melvario.yomemory.common.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.util.SettingsStore;

import org.melvario.util.Checkable;
import org.melvario.util.KeyedCheckable;

public abstract class SwitchSetting implements KeyedCheckable<String> {

    @Nullable
    final Checkable listener;

    @NonNull
    final SettingsStore.Pref<Boolean> key;

    /**
     * The constructors are private, so only the nested classes here can extend this class.
     */
    private SwitchSetting(@NonNull SettingsStore.Pref<Boolean> key) {
        this(key, null);
    }

    private SwitchSetting(@NonNull SettingsStore.Pref<Boolean> key, Checkable listener) {
        this.key = key;
        this.listener = listener;
    }

    public static class ScopedSwitchSetting extends SwitchSetting {

        @NonNull
        final SettingsStore.TangramId group;

        @Override
        public String getKey() {
            return getFullKey();
        }

        public ScopedSwitchSetting(@NonNull SettingsStore.TangramId group, @NonNull SettingsStore.Pref<Boolean> key) {
            this(group, key, null);
        }

        public ScopedSwitchSetting(@NonNull SettingsStore.TangramId group, @NonNull SettingsStore.Pref<Boolean> key,
                Checkable listener) {
            super(key, listener);
            this.group = group;
        }

        public String getFullKey() {
            // If the group id is g1 and the pref's key and name are a and b, the result is
            // "g1.a.b".
            return group.getId() + "." + key.key + "." + key.name;
        }

        @Override
        public boolean isChecked() {
            return SettingsStore.getTangramSettings(group).get(key);
        }

        @Override
        public void setChecked(boolean checked) {
            // The store is written before the listener is called, so a listener that reads the
            // setting sees the new value.
            SettingsStore.getTangramSettings(group).set(key, checked);
            if (listener != null) {
                listener.setChecked(checked);
            }
        }
    }

    public static class AppSwitchSetting extends SwitchSetting {

        @Override
        public String getKey() {
            return getFullKey();
        }

        /**
         * This is the only constructor and it passes no listener, so listener is always null for
         * app settings.
         */
        public AppSwitchSetting(@NonNull SettingsStore.Pref<Boolean> key) {
            super(key);
        }

        public String getFullKey() {
            // The fixed prefix "app." takes the place of a group id; for key a and name b this
            // gives "app.a.b".
            return "app." + key.key + "." + key.name;
        }

        @Override
        public boolean isChecked() {
            return SettingsStore.getAppSettings().get(key);
        }

        @Override
        public void setChecked(boolean checked) {
            SettingsStore.getAppSettings().set(key, checked);
            if (listener != null) {
                listener.setChecked(checked);
            }
        }
    }


}
