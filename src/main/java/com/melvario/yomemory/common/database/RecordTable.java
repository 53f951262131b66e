/*
 * Base for tables carrying a record_time column, which the constructor adds before any subclass
 * columns. TimedRecord holds that time for one row. updateTime overwrites it with the current time
 * and returns the new value, which BaseRecordDao.insert stores as record_time.
 */
package com.melvario.yomemory.common.database;

import android.support.annotation.NonNull;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.db.TableDefinition;
import org.melvario.g.time.TimeUtil;

/**
 * 带"record_time"记录时间的表
 *
 */
public abstract class RecordTable extends TableDefinition {

    public static final ColumnDef RECORD_TIME = new ColumnDef("record_time",
            ColumnType.TIME);

    protected RecordTable(@NonNull final String tableName) {
        super(tableName);
        addColumn(RECORD_TIME);
    }

    public static class TimedRecord {
        private long time;

        protected TimedRecord(final long time) {
            this.time = time;
        }

        public long getTime() {
            return this.time;
        }

        public long updateTime() {
            return this.time = TimeUtil.now();
        }
    }
}
