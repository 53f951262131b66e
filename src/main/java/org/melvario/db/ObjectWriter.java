/*
 * Inserts an object row for a table managed by an ObjectQueryTable. The caller's column values are
 * copied, obj_gid is set from the entity owner's sequence, and both timestamps are set to the
 * current time. The resulting map is passed to a TableManager.Inserter.
 */
package org.melvario.db;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import org.melvario.model.Entity;
import org.melvario.model.TimedKey;
import org.melvario.util.LogUtil;
import org.melvario.g.time.TimeUtil;

public class ObjectWriter<M extends DatabaseManager> {

    public long insert(@NonNull ObjectQueryTable<?, ?> table,
                       @NonNull Entity.HasOwner entity, @NonNull Map<? extends ColumnDef, ?> values) {
        // The table's database is cast unchecked to M, so a table bound to a different manager
        // type fails only when M is actually used.
        return insertValues((M) table.getDatabase(), table.getTable(), entity.getOwner(), values);
    }

    @Deprecated
    protected long insertValues(@NonNull M database, @NonNull BaseObjectTable table, @NonNull Entity descriptor,
                                @NonNull Map<? extends ColumnDef, ?> values) {
        long gid = descriptor.getSequence();
        long now = TimeUtil.now();
        Map<ColumnDef, Object> valueMap = new HashMap<>();
        for (Map.Entry<? extends ColumnDef, ?> entry : values.entrySet()) {
            // An _id entry equal to TimedKey.ZERO_ID is left out, so no explicit zero id is
            // written into the row.
            if (TableDefinition.ID_COLUMN.name.equals(entry.getKey().name) && TimedKey.ZERO_ID == entry.getValue()) {
                //skip 0
                continue;
            }
            valueMap.put(entry.getKey(), entry.getValue());
        }
        // These three puts come after the copy, so caller values for obj_gid, create_time or
        // modify_time are always overwritten. For example, a caller's create_time of 5 is replaced
        // by now.
        valueMap.put(BaseObjectTable.objGid, gid);
        valueMap.put(BaseObjectTable.createTime, now);
        valueMap.put(BaseObjectTable.modifyTime, now);
        try {
            return new TableManager.Inserter().insert(database, table, valueMap, 3);
        } catch (Throwable e) {
            LogUtil.error(table.tableName, "add object failed: type=" + descriptor.getType() + ", values=" + valueMap,
                          e);
            // On any Throwable, the failure is logged with the owner's type and the full value
            // map, and -1 is returned instead of a row id.
            return -1;
        }
    }
}
