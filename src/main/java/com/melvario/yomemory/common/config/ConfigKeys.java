/*
 * Central list of SettingsStore preference keys, each built from a group name, a key name and a
 * default value. Two factory methods build per-item keys on demand.
 */
package com.melvario.yomemory.common.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.util.SettingsStore;

public class ConfigKeys {

    public static final SettingsStore.Pref labWarningAccepted = new SettingsStore.Pref.BooleanPref("lab",
            "warning_accept", false);

    public static final SettingsStore.Pref appExitHint = new SettingsStore.Pref.BooleanPref("common",
            "AppExitHint", true);

    public static final SettingsStore.Pref bookFirstShow = new SettingsStore.Pref.BooleanPref("book", "firstShow", true);

    public static final SettingsStore.Pref dayMapFirstShow = new SettingsStore.Pref.BooleanPref("day_map", "firstShow", true);

    public static final SettingsStore.Pref bookInstallSdcard = new SettingsStore.Pref.BooleanPref("BookInstall", "sdcard",
            false);

    public static SettingsStore.Pref pageFirstShow(@NonNull BookPage page) {
        // Each book page gets its own group "page_<id>", so the first-show flag is tracked per
        // page; for example, object id 42 uses group "page_42" with default true.
        return new SettingsStore.Pref.BooleanPref("page_" + page.getObject().getId(), "firstShow", true);
    }

    public static SettingsStore.Pref bookListSetting(@NonNull int type) {
        // Stored in the shared "common" group under "BOOK_LIST_<type>", defaulting to an empty
        // string; for example, type 3 gives the key "BOOK_LIST_3".
        return new SettingsStore.Pref.StringPref("common", "BOOK_LIST_" + type, "");
    }

}
