/*
 * Writes MutableObject rows into a BaseObjectTable. The insert and delete overloads narrow down to
 * the SqliteHelper forms, which tag rows with the schema's sequence as authorGid. Insert writes
 * the object's own id only if it has one, and copies a newly generated id back onto the object.
 * Updates go by the object's id and always reset objGid and modifyTime.
 */
package org.melvario.db;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import org.melvario.a.query.Condition;
import org.melvario.model.Describable;
import org.melvario.model.MutableObject;
import org.melvario.model.TimedKey;
import org.melvario.model.ObjectKey;
import org.melvario.model.TypedItem;
import org.melvario.util.LogUtil;
import org.melvario.g.time.TimeUtil;

/**
 * {@link ObjectWriter} implementation inserting, deleting and updating rows of a {@link BaseObjectTable}.
 */
public class ObjectDao extends ObjectWriter<SqliteHelper> {

    /**
     * Inserts the object held by the holder.
     */
    public long insert(@NonNull final EditObjectHelper<?, ?> schema,
            @NonNull final MutableObject.MutableObjectHolder object,
            @NonNull final Map<? extends ColumnDef, ?> extraValues) {
        return insert(schema, object.getObject(), extraValues);
    }

    @Deprecated
    public long insert(@NonNull final EditObjectHelper<?, ?> schema,
            @NonNull final MutableObject object,
            @NonNull final Map<? extends ColumnDef, ?> extraValues) {
        // The helper's table is cast to BaseObjectTable, so the helper must manage such a table or
        // a ClassCastException is thrown.
        return insert(schema.getSqliteHelper(), (BaseObjectTable) schema.getTable(), object, extraValues);
    }

    @Deprecated
    public long insert(@NonNull final SqliteHelper sqlite,
            @NonNull final BaseObjectTable table,
            @NonNull final MutableObject.MutableObjectHolder object,
            @NonNull final Map<? extends ColumnDef, ?> extraValues) {
        return insert(sqlite, table, object.getObject(), extraValues);
    }

    /**
     * Inserts the object together with the extra values.
     * <p>
     * Links the new primary id to the {@link MutableObject} instance once the object is inserted into the database.
     *
     * @return the id of the inserted row, -1 on failure
     */
    @Deprecated
    public long insert(@NonNull final SqliteHelper database,
            @NonNull final BaseObjectTable table,
            @NonNull final MutableObject object,
            @NonNull final Map<? extends ColumnDef, ?> extraValues) {
        // extra values
        final Map<ColumnDef, Object> values = new HashMap<>();
        // Extras are copied into a new map, so the caller's map is not changed by the columns
        // added below.
        for (final Map.Entry<? extends ColumnDef, ?> entry : extraValues.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }

        final Describable schema = database.getSchema();
        final long id = object.getId();
        // Because ColumnDef equality is by name, this replaces any extra value given for the
        // author column.
        values.put(BaseObjectTable.authorGid, schema.getSequence());
        if (TimedKey.ZERO_ID != id) {
            // insert the id explicitly only when the object already has one
            values.put(TableDefinition.ID_COLUMN, id);
        }
        final long retObjId;
        try {
            retObjId = super.insertValues(database, table, object, values);
        } catch (final Throwable e) {
            LogUtil.error(table.tableName, "add object failed: type=" + object.getType() + ", values=" + values, e);
            return -1;
        }
        // An object that came in with an id keeps it; if insertValues returns -1, the id is left
        // unset.
        if ((TimedKey.ZERO_ID == id) && (-1 != retObjId)) {
            // means successfully inserted new one
            object.setId(retObjId);
        }
        return retObjId;
    }

    @Deprecated
    public long delete(@NonNull final EditObjectHelper<?, ?> helper,
            @NonNull final ObjectKey ref) {
        return delete(helper.getSqliteHelper(), (BaseObjectTable) helper.getTable(), ref);
    }

    @Deprecated
    public long delete(@NonNull final SqliteHelper sqlite,
            @NonNull final BaseObjectTable table,
            @NonNull final ObjectKey.HasObjectKey ref) {
        return delete(sqlite, table, ref.getKey());
    }

    /**
     * Deletes the row matching the schema's author gid and the key's id.
     */
    @Deprecated
    public long delete(@NonNull final SqliteHelper sqlite,
            @NonNull final BaseObjectTable table,
            @NonNull final ObjectKey ref) {
        // Matches on the schema's sequence as author as well as on the key's id, unlike update,
        // which goes by id alone.
        return new TableManager.Deleter().delete(sqlite, table, new Condition[]{
                new Condition(BaseObjectTable.authorGid, Long.valueOf(sqlite.getSchema().getSequence())),
                new Condition(BaseObjectTable.ID_COLUMN, Long.valueOf(ref.getId()))});
    }

    public boolean update(@NonNull final EditObjectHelper<?, ?> helper,
                          @NonNull final MutableObject.MutableObjectHolder object,
                          @NonNull final Map<ColumnDef, Object> values) {
        // Unwraps the holder and uses the update below.
        return this.update(helper, object.getObject(), values);
    }

    @Deprecated
    public boolean update(@NonNull final EditObjectHelper<?, ?> helper,
                          @NonNull final MutableObject object,
                          @NonNull final Map<ColumnDef, Object> values) {
        final SqliteHelper sqlite = helper.getSqliteHelper();
        final BaseObjectTable table = (BaseObjectTable) helper.getTable();

        final long now = TimeUtil.now();
        // These puts change the caller's map, so that map must be mutable; they also override any
        // values the caller gave for objGid and modifyTime.
        values.put(BaseObjectTable.objGid, TypedItem.DEFAULT_ID);
        values.put(BaseObjectTable.modifyTime, now);

        // Only the object's id selects the row; no author condition is added here.
        return new TableManager.Updater().updateById(sqlite, table, object.getId(), values);
    }

}
