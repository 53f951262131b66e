/*
 * Saves and restores per-page UI options through the UI history table. saveState gathers the
 * options of the controller's page and saves them under the page name and page title. restoreState
 * looks them up by the same two values and applies them to the page. The options map goes to JSON
 * with Gson on write and is parsed back into a string map on read.
 */
package com.melvario.yomemory.common.database;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.database.UiHistoryTable.Entry2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader;
import org.melvario.db.DatabaseException;
import org.melvario.db.TableManager;
import org.melvario.a.query.WhereClause;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeUtil;

public class UiHistoryTableManager
        extends BaseRecordDao<UiHistoryTable, UiHistoryTable.Entry2> {

    public UiHistoryTableManager() {
        super(UiHistoryTable.INSTANCE);
    }

    @Override
    protected DatabaseException buildValues(
            @NonNull Entry2 record,
            @NonNull Map<ColumnDef, Object> values) {

        values.put(UiHistoryTable.PAGE_CODE, record.getPageCode());
        values.put(UiHistoryTable.PAGE_ARGS, record.getPageArgs());
        // The options map is stored as a JSON object string, such as {"sort":"name"}, in the page
        // option column.
        Gson gson = new Gson();
        String json = gson.toJson(record.getOptions());
        values.put(UiHistoryTable.PAGE_OPTION, json);
        return null;
    }

    public class UiHistoryCursorReader extends CursorReader.ListReader {

        @Override
        protected Object readItem(@NonNull Map fieldMappers, @NonNull Cursor cursor) {
            return readRecord(fieldMappers, cursor);
        }

        protected UiHistoryCursorReader() {
            super(UiHistoryTable.INSTANCE);
        }

        protected Entry2 readRecord(
                @NonNull Map<ColumnDef, Integer> fields,
                @NonNull Cursor cursor) {
            long time = cursor.getLong(fields.get(UiHistoryTable.RECORD_TIME));
            String pageCode = cursor.getString(fields.get(UiHistoryTable.PAGE_CODE));
            String pageArgs = cursor.getString(fields.get(UiHistoryTable.PAGE_ARGS));
            String pageOptions = cursor.getString(fields.get(UiHistoryTable.PAGE_OPTION));
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic Map<String, String> type so that
            // Gson builds a string map.
            TypeToken<Map<String, String>> type = new TypeToken<Map<String, String>>() {
            };
            Map<String, String> options = gson.fromJson(pageOptions, type.getType());

            return new Entry2(time, pageCode, pageArgs, options);
        }

    }

    @NonNull
    protected UiHistoryCursorReader newReader() {
        return new UiHistoryCursorReader();
    }

    @NonNull
    @Override
    protected CursorReader.ListReader newCursorMapper() {
        return newReader();
    }

    @Nullable
    public boolean restoreState(@NonNull YomController<?, ?> controller) {
        PageBase page = (PageBase) controller.getControllerModel();
        Map<String, String> options = findOptions(controller.getPageName(), page.getPageTitle());
        if (options == null) {
            return false;
        }

        page.getUiOption().applyOptions(options);
        return true;
    }

    @Nullable
    public Map<String, String> findOptions(@NonNull String pageCode, @NonNull String pageArgs) {
        // An empty page argument is matched as "", the same key the row would carry if it was
        // saved with an empty title.
        WhereClause where = new WhereClause(table);
        where.addEquals(UiHistoryTable.PAGE_CODE, pageCode);
        where.addEquals(UiHistoryTable.PAGE_ARGS, ObjectUtils.isEmpty(pageArgs) ? "" : pageArgs);
        // Reads through a fresh reader and uses only the first row. Page code and arguments form a
        // unique key, so at most one row can match.
        List<Entry2> list = new TableManager.Querier().select(this, 0, 1, newReader(), where);
        if (list.isEmpty()) {
            return null;
        } else {
            return list.get(0).getOptions();
        }
    }

    public long saveState(@NonNull YomController<?, ?> controller) {
        PageBase page = (PageBase) controller.getControllerModel();
        Map<String, String> options = new HashMap<>();
        // An empty map is handed to the page's UI option object, and whatever the map holds after
        // that call is what gets saved.
        page.getUiOption().isSupported(options);

        return save(controller.getPageName(), page.getPageTitle(), options);
    }

    public long save(@NonNull String pageCode, @NonNull String pageArgs,
                     @NonNull Map<String, String> options) {
        // Each save stamps the current time and goes through the inherited insert.
        return insert(new Entry2(TimeUtil.now(), pageCode, pageArgs, options));
    }

}
