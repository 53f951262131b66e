/*
 * Holds lists of DynamicObjects grouped by their YoClass, which setEntries replaces as a whole.
 */
package com.melvario.yomemory.common.book.ui.tag;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;

/**
 * Cache groups.
 */
public class TagGroupCache {
    @NonNull
    private final Map<YoClass, List<DynamicObject>> entries = new HashMap<>();

    @NonNull
    public void setEntries(Map<YoClass, List<DynamicObject>> values) {
        // Clearing first means keys missing from values disappear; putAll copies only references,
        // so the lists are shared with the caller.
        entries.clear();
        entries.putAll(values);
    }
}
