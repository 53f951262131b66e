/*
 * Read-side access for tables built on BaseObjectTable. Each list or lookup method hands the
 * subclass's ListReader from getQuery to a TableManager.Querier, which turns cursor rows into
 * objects of type D. queryValue reads one column of one row, and deleteRows removes rows by
 * condition through a Deleter. Query failures in queryValue and findById are logged and returned
 * as null.
 */
package org.melvario.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import org.melvario.a.query.Condition;
import org.melvario.a.query.SelectBase;
import org.melvario.a.query.SelectStatement;
import org.melvario.a.query.WhereClause;
import org.melvario.model.Entity;
import org.melvario.model.TypedItem;
import org.melvario.util.LogUtil;

/**
 * 为对象本身添加的存取方法
 *
 * @param <D> the object type
 *
 * @see {@link EditObjectHelper}
 */
public abstract class ObjectQueryTable<TBL extends BaseObjectTable,
    D extends Entity.HasOwner> extends TableManager<TBL> {

    protected ObjectQueryTable(@NonNull TBL table) {
        super(table);
    }

    public final <VT> VT queryValue(@NonNull ColumnDef target, @NonNull ColumnDef key, Object id) {
        try {
            // Builds SELECT target FROM table WHERE key = id. The value is converted according to
            // the target column's declared type.
            SelectStatement select = new SelectStatement(table);
            select = select.setTarget(target);
            select.getWhere().addEquals(key, id);
            return getDatabase().queryValue(target.type, select, null);
        } catch (Exception e) {
            LogUtil.error("EditObjectTableHelper", "query value failed", e);
            // Null covers both a failed query and, wherever the database returns it, a missing
            // row.
            return null;
        }
    }

    @NonNull
    public final List<D> listAll() {
        return new TableManager.Querier().select(this, getQuery());
    }

    public List<D> listByFilter(@NonNull SelectBase filter) {
        // Delegates to TableManager's query with a caller-built select instead of a Querier call.
        return query(filter, getQuery());
    }

    @NonNull
    public final List<D> listWhere(@Nullable WhereClause where) {
        // A null where clause is passed through as is to the Querier.
        return new TableManager.Querier().select(this, -1, -1, getQuery(), where);
    }

    @Nullable
    public final D findById(long objId) {
        // Matches the row id (_id). DEFAULT_ID short-circuits to null.
        if (TypedItem.DEFAULT_ID == objId) {
            return null;
        }
        List<D> list;
        try {
            // Only the first returned row is used, even if several rows match.
            list = new TableManager.Querier().select(this, 0, 1, getQuery(), new Condition(TableDefinition.ID_COLUMN, objId));
        } catch (Exception e) {
            LogUtil.error("EditObjectTableHelper", "query object failed", e);
            return null;
        }
        return list.size() > 0 ? list.get(0) : null;
    }

    protected int deleteRows(Condition... conditions) {
        // Returns the Deleter's count for the conditions given.
        return new TableManager.Deleter().delete(getDatabase(), getTable(), conditions);
    }

    @NonNull
    protected abstract CursorReader.ListReader<D> getQuery();

}
