/*
 * Holds the editor's title, its attribute list and maps of current values and hints keyed by
 * attribute code. Values start from each attribute's default and are then overwritten by any
 * initial values. putValue changes a value and its hint together and marks the model changed.
 */
package com.melvario.yomemory.common.book.ui.attr.edit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.BookDependentPageModel;
import com.melvario.yomemory.common.book.ui.tag.TagCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.AttributeMeta;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.FlagPair;

public class AttrEditModel extends BookDependentPageModel implements Flagged {

    public static final String OBJECT_ATTR = "object_attr";

    @NonNull
    private final HashMap<String, String> values = new HashMap<>();

    @NonNull
    private final HashMap<String, String> hints = new HashMap<>();

    final TagCache objectCache;

    private final String title;

    private final List<AttributeMeta> attrs;

    private final FlagPair editorModelPlug = new FlagPair();

    public AttrEditModel(boolean root, long timestampOfBook, @NonNull String title,
            @NonNull List<AttributeMeta> attrs, @Nullable Map<String, String> initialValues,
            @NonNull TagCache objectCache) {
        super(root, timestampOfBook);
        this.title = title;
        // Wraps the given list without copying, so it cannot be changed through this model.
        this.attrs = Collections.unmodifiableList(attrs);
        for (AttributeMeta attributeMeta : attrs) {
            // A null default is stored as a null value; others become strings, for example a
            // default of 5 is stored as "5".
            values.put(attributeMeta.getCode(), attributeMeta.getDefaultValue() == null
                    ? null : String.valueOf(attributeMeta.getDefaultValue()));
        }
        if (initialValues != null) {
            // Applied after the defaults so given values win; keys that match no attribute are
            // stored as well.
            values.putAll(initialValues);
        }
        this.objectCache = objectCache;
    }

    @Override
    public FlagPair getFlags() {
        return editorModelPlug;
    }

    public List<AttributeMeta> getAttrs() {
        return attrs;
    }

    @NonNull
    HashMap<String, String> getValues() {
        return values;
    }

    @Nullable
    String getValue(@NonNull AttributeMeta attr) {
        return values.get(attr.getCode());
    }

    @Nullable
    String getHint(@NonNull AttributeMeta attr) {
        return hints.get(attr.getCode());
    }

    void putValue(@NonNull AttributeMeta attr, @Nullable String value, @Nullable String hint) {
        values.put(attr.getCode(), value);
        // The hint is replaced along with the value, so a null hint clears any earlier one.
        hints.put(attr.getCode(), hint);
        markChanged(-1);
    }

    public String getTitle() {
        return title;
    }

}
