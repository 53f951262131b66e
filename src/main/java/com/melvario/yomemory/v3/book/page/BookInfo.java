/*
 * Immutable record joining a YoClass with its object table, its page type info and an optional
 * parent Holder. A Holder pairs a TimeAddon value with an AddonObjectTable.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.context.ValueHolder;

import org.melvario.db.BaseObjectTable;
import org.melvario.dynamic.AddonObjectTable;
import org.melvario.model.YoClass;
import org.melvario.addon.TimeAddon;

public class BookInfo {

    @NonNull
    public final YoClass appInfo;
    @NonNull
    public final BaseObjectTable storage;
    @NonNull
    public final PageType.PageTypeInfo settings;
    /**
     * Null unless the protected constructor is given one; the package constructor always passes
     * null.
     */
    @Nullable
    public final Holder parent;

    BookInfo(@NonNull final YoClass appInfo, @NonNull final BaseObjectTable storage,
            @NonNull final PageType.PageTypeInfo settings) {
        this(appInfo, storage, settings, null);
    }

    protected BookInfo(@NonNull final YoClass appInfo, @NonNull final BaseObjectTable storage,
            @NonNull final PageType.PageTypeInfo settings, @Nullable final Holder parent) {
        this.appInfo = appInfo;
        this.storage = storage;
        this.settings = settings;
        this.parent = parent;
    }

    /**
     * Keeps the table beside the value held by ValueHolder so callers can reach both from one
     * object.
     */
    public static class Holder extends ValueHolder<TimeAddon> {

        @NonNull
        private final AddonObjectTable table;

        public Holder(@NonNull final TimeAddon value, @NonNull final AddonObjectTable table) {
            super(value);
            this.table = table;
        }

        @NonNull
        public AddonObjectTable getTable() {
            return table;
        }

    }

}
