/*
 * Defines the UI history table, which keeps one row of saved UI options per page code and page
 * argument pair, enforced by the unique key. The options are held as a map in Entry2, and the
 * manager writes them as JSON in the page option column.
 */
package com.melvario.yomemory.common.database;

import android.support.annotation.NonNull;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;

import java.util.Collections;
import java.util.Map;

public class UiHistoryTable extends RecordTable {

    public static final ColumnDef PAGE_CODE = new ColumnDef("page_code", ColumnType.STRING);

    public static final ColumnDef PAGE_ARGS = new ColumnDef("page_args", ColumnType.STRING);

    /**
     * Holds the options map as a JSON string; the manager writes and reads it with Gson.
     */
    public static final ColumnDef PAGE_OPTION = new ColumnDef("page_option", ColumnType.STRING);

    static final UiHistoryTable INSTANCE = new UiHistoryTable();

    private UiHistoryTable() {
        super("ui_history");
        addColumn(PAGE_CODE);
        addColumn(PAGE_ARGS);
        addColumn(PAGE_OPTION);

        addUniqueKey(PAGE_CODE, PAGE_ARGS);
    }

    /**
     * Saved UI state for one page: its code, its arguments and its option map, plus the record
     * time from the base.
     */
    public static class Entry2 extends RecordTable.TimedRecord {

        @NonNull
        final String pageCode;

        @NonNull
        final String pageArgs;

        @NonNull
        final Map<String, String> options;

        protected Entry2(
                long recordTime,
                @NonNull String pageCode, @NonNull String pageArgs,
                @NonNull Map<String, String> options) {
            super(recordTime);
            this.pageCode = pageCode;
            this.pageArgs = pageArgs;
            // Wrapped as a read-only view over the caller's map, so later changes to that map
            // still show through it.
            this.options = Collections.unmodifiableMap(options);
        }

        @NonNull
        public String getPageCode() {
            return pageCode;
        }

        @NonNull
        public String getPageArgs() {
            return pageArgs;
        }

        @NonNull
        public Map<String, String> getOptions() {
            return options;
        }

    }
}
