/*
 * Base for DAOs over RecordTable subclasses, turning typed records into rows and back. Subclasses
 * supply buildValues to fill the columns for a record and newCursorMapper to read rows back. This
 * class adds the record_time value, inserts with CONFLICT_REPLACE, lists rows ordered by
 * record_time, and deletes rows at or before a cutoff time.
 */
package com.melvario.yomemory.common.database;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader.ListReader;
import org.melvario.db.DatabaseException;
import org.melvario.db.SqliteHelper;
import org.melvario.db.TableManager;
import org.melvario.a.query.Condition;
import org.melvario.a.query.Operator;
import org.melvario.a.query.SelectBase.TableSelect;

public abstract class BaseRecordDao<TBL extends RecordTable, D extends RecordTable.TimedRecord>
        extends TableManager<TBL> {

    protected BaseRecordDao(final @NonNull TBL tableDef) {
        super(tableDef);
    }

    @Override
    @NonNull
    public SqliteHelper getDatabase() {
        // Narrows the return type to SqliteHelper, the type the Querier, Inserter and Deleter
        // calls below receive; the cast relies on the manager being registered with a
        // SqliteHelper, as AuthorDatabaseManager does.
        return (SqliteHelper) super.getDatabase();
    }

    @NonNull
    public final List<D> findAll() {
        return new Querier().select(getDatabase(),
                new TableSelect(table).orderBy(RecordTable.RECORD_TIME, true), newCursorMapper());
    }

    @NonNull
    public final List<D> query(final @NonNull Condition... conditions) {
        return new Querier().select(getDatabase(),
                new TableSelect(table).where(conditions).orderBy(RecordTable.RECORD_TIME, true),
                newCursorMapper());
    }

    /**
     * updateTime stamps the record itself with the current time, so after the call its getTime
     * matches the stored record_time. A non-null DatabaseException from buildValues returns -1
     * before anything is written; otherwise CONFLICT_REPLACE lets a row that clashes on a unique
     * key replace the old one.
     */
    public final long insert(final @NonNull D record) {
        final Map<ColumnDef, Object> values = new HashMap<>();
        values.put(RecordTable.RECORD_TIME, record.updateTime());
        if (null != buildValues(record, values)) {
            return -1;
        }
        return new Inserter().insert(getDatabase(), table, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Records are inserted one at a time, and the first build error or negative insert result
     * returns -1 at once, leaving earlier records already stored. For three records where the
     * second fails, the first stays written and the result is -1; an empty list returns 0.
     */
    public int insertAll(final @NonNull List<D> records) {
        int count = 0;
        for (final D record : records) {
            final Map<ColumnDef, Object> values = new HashMap<>();
            values.put(RecordTable.RECORD_TIME, record.updateTime());
            if (null != buildValues(record, values)) {
                return -1;
            }
            if (new Inserter().insert(getDatabase(), table, values, SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                return -1;
            }
            count += 1;
        }
        return count;
    }

    /* == delete == */

    public int deleteBefore(final long time) {
        // The comparison is less-or-equal, so a row stamped exactly at time is deleted too.
        return new Deleter().delete(getDatabase(), getTable(),
                new Condition(RecordTable.RECORD_TIME, Operator.SMALLER_OR_EQUAL, time));
    }

    @NonNull
    protected abstract ListReader<D> newCursorMapper();

    /**
     * this method is call by {@link #insert}
     * <p/>
     * build the do value to to save to the database.
     *
     * @return null if success or DatabaseException if fail
     */
    protected abstract DatabaseException buildValues(final @NonNull D search,
            final @NonNull Map<ColumnDef, Object> values);
}
