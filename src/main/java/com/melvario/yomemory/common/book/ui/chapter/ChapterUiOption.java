/*
 * Keeps the last viewed page id for a book's chapter viewer. It is stored in the UI history table
 * as a string map, keyed by "BookChapterViewer" and the model's page title. restoreOption reads
 * that map and applies it to the model's option, and saveOption fills a map from the option and
 * writes it back.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.UiOption;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.UiHistoryTableManager;

import java.util.HashMap;
import java.util.Map;

import org.melvario.model.TimedKey;
import org.melvario.util.ObjectUtils;

public class ChapterUiOption extends UiOption {
    private long lastPageId = TimedKey.ZERO_ID;

    public static void restoreOption(@NonNull BookDependentPageModel model) {
        Map<String, String> map = AuthorDatabaseManager.getInstance().getTable(UiHistoryTableManager.class).findOptions(
                "BookChapterViewer", model.getPageTitle());
        // With no stored entry, the option keeps its current values.
        if (map == null) {
            return;
        }
        model.getUiOption().applyOptions(map);
    }

    public static void saveOption(@NonNull BookDependentPageModel model) {
        UiOption option = model.getUiOption();
        Map<String, String> map = new HashMap<>();
        // isSupported writes this option's values into the map passed in.
        option.isSupported(map);
        AuthorDatabaseManager.getInstance().getTable(UiHistoryTableManager.class).save(
                "BookChapterViewer", model.getPageTitle(), map);
    }

    @Override
    public void applyOptions(@NonNull Map<String, String> options) {
        // A missing LAST_PAGE entry falls back to ZERO_ID, the default passed to toLong.
        lastPageId = ObjectUtils.toLong(options.get("LAST_PAGE"), TimedKey.ZERO_ID);
    }

    @Override
    public boolean isSupported(@NonNull Map<String, String> options) {
        // ZERO_ID is left out of the map, so a later restore finds the key missing and gets
        // ZERO_ID again.
        if (TimedKey.ZERO_ID != lastPageId)
            options.put("LAST_PAGE", String.valueOf(lastPageId));
        return true;
    }

    public long getLastPageId() {
        return lastPageId;
    }

    /**
     * Returns the previous id, so a caller can set a new one and keep the old one.
     */
    public long setLastPageId(@Nullable long lastPageId) {
        long last = this.lastPageId;
        this.lastPageId = lastPageId;
        return last;
    }
}
