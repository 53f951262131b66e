/*
 * Adds edit operations on top of ObjectQueryTable for object tables. Objects are looked up either
 * by row id (_id) or by obj_gid. Inserts and updates are delegated to ObjectDao. A delete first
 * removes the object's rows in the relation table and then its own row, all inside one
 * transaction. The database is always treated as a SqliteHelper, so every call here relies on that
 * cast succeeding.
 */
package org.melvario.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.a.query.Condition;
import org.melvario.model.Describable;
import org.melvario.model.MapEntry;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;

/**
 * 为可以修改的对象表添加的存取方法
 *
 * @param <TBL> table
 * @param <D>   obj type
 */
public abstract class EditObjectHelper<TBL extends BaseObjectTable, D extends MutableObject.MutableObjectHolder> extends
                                                                                                                 ObjectQueryTable<TBL,
                                                                                                                     D> {

    @Override
    @NonNull
    public DatabaseManager getDatabase() {
        return getSqliteHelper();
    }

    protected EditObjectHelper(@NonNull TBL table) {
        super(table);
    }

    @NonNull
    public SqliteHelper getSqliteHelper() {
        // The cast assumes the manager bound to this table is a SqliteHelper; any other
        // DatabaseManager throws ClassCastException here.
        return (SqliteHelper) super.getDatabase();
    }

    @NonNull
    public final Describable getSchema() {
        return getSqliteHelper().getSchema();
    }

    public long findObjectId(long objGid) {
        // Selects the _id values of rows whose obj_gid equals the argument; only the first one is
        // used.
        long[] ids = new TableManager.Querier().selectIds(this, new Condition(BaseObjectTable.objGid, objGid));
        // With no match, the result is TimedKey.ZERO_ID rather than an exception, so callers such
        // as deleteObject go on with that id.
        return CollectionUtils.isEmpty(ids) ? TimedKey.ZERO_ID : ids[0];
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public final D findObjectByRef(@NonNull ObjectDescriptor ref) {
        return findObjectByGid(ref.getSequence(), ref.getId());
    }

    /**
     * 根据id或者全局唯一id获取对象
     *
     * @param sequence 全球唯一id(优先使用该id)
     * @param objGid   本地唯一id
     *
     * @return 对象
     */
    @Nullable
    public final D findObjectByGid(long sequence, long objGid) {
        // Both ids at their defaults means there is nothing to look for, so no query is run.
        if (TypedItem.DEFAULT_ID == sequence && TimedKey.ZERO_ID == objGid) {
            return null;
        }
        List<D> list;
        try {
            // The column is chosen by whether sequence is set. For example, (DEFAULT_ID, 42)
            // becomes _id = 42, and (7, 42) becomes obj_gid = 7 with 42 ignored.
            list = new TableManager.Querier()
                .select(this, 0, 1, getQuery(), new Condition(TypedItem.DEFAULT_ID == sequence ? TableDefinition.ID_COLUMN :
                                                                  BaseObjectTable.objGid, (TypedItem.DEFAULT_ID == sequence ? objGid :
                                                                                 sequence)));
        } catch (Exception e) {
            // Query failures are logged and reported as "not found" instead of being thrown.
            LogUtil.error("EditObjectTableHelper", "query object failed", e);
            return null;
        }
        return list.size() > 0 ? list.get(0) : null;
    }

    public final D findObjectById(long objGid) {
        return findObjectByGid(TypedItem.DEFAULT_ID, objGid);
    }

    /**
     * 增加一个对象
     *
     * @param obj    the owner object
     * @param values the fields to be saved
     *
     * @return inserted row's ID
     */
    public final long insertObject(@NonNull D obj, @NonNull Map<ColumnDef, ?> values) {
        return new ObjectDao().insert(this, obj, values);
    }

    /**
     * 修改一个对象
     *
     * @param obj    the owner object
     * @param values the fields to be saved
     *
     * @return whether succeeded
     */
    public boolean updateObject(@NonNull D obj, @NonNull Map<ColumnDef, Object> values) {
        return new ObjectDao().update(this, obj, values);
    }

    /**
     * 修改对象的若干属性
     *
     * @param obj         the owner object
     * @param fieldValues the field values
     *
     * @return whether succeeded
     */
    @SuppressWarnings("unchecked,varargs")
    @SafeVarargs
    public final boolean updateFields(@NonNull D obj, @NonNull MapEntry<ColumnDef, ?>... fieldValues) {
        // Entries are copied into a HashMap, so if the same column appears twice, the later value
        // wins.
        Map<ColumnDef, Object> values = new HashMap<>();
        for (MapEntry<ColumnDef, ?> entry : fieldValues) {
            values.put(entry.getKey(), entry.getValue());
        }
        return updateObject(obj, values);
    }

    /**
     * 根据gid 或 localId 删除一个对象
     *
     * @param sequence 优先使用该id
     * @param objId    备用id
     */
    public final boolean deleteObject(long sequence, long objId) {
        DatabaseManager db = getSqliteHelper();
        //如果id不为默认值, 则使用id
        if (TypedItem.DEFAULT_ID != sequence) {
            // A set sequence overrides the passed objId. If no row has that obj_gid, objId becomes
            // ZERO_ID, and the relation deletes below run against that id.
            objId = findObjectId(sequence);
        }
        // Relation cleanup and the row delete share this transaction. Each early return skips
        // markTransactionSuccessful, so the transaction is ended without being marked successful.
        db.startTransaction();
        try {
            //删除关系表内数据
            ObjectRelationTableManager relationTable = getSqliteHelper().getTable(ObjectRelationTableManager.class);
            // The relation table identifies objects by the table's TypeDescriptor code paired with
            // the row id.
            String table = getTable().getDb().getCode();
            // A negative count from either relation delete is treated as failure and stops before
            // the object row is touched.
            if (relationTable.deleteObjectRelations(table, objId) < 0) {
                return false;
            }
            // This second call works on the same (table code, objId) pair as the first.
            if (relationTable.deleteRelationsByKey(table, objId) < 0) {
                return false;
            }
            //删除自身数据
            deleteRows(TypedItem.DEFAULT_ID != sequence ? new Condition(BaseObjectTable.objGid, sequence) :
                           new Condition(TableDefinition.ID_COLUMN, objId));
            // Marked successful only after both relation deletes and the row delete have finished
            // without an exception.
            db.markTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.error("EditObjectTableHelper",
                          "delete record failed, table=" + getTable().tableName + ", id=" + objId, e);
            return false;
        } finally {
            // Runs on every path, including the early returns inside try.
            db.endTransaction();
        }
        return true;
    }

    public final boolean deleteObjectById(long objId) {
        return deleteObject(TypedItem.DEFAULT_ID, objId);
    }

}
