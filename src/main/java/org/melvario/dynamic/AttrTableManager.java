/*
 * Stores and reads the attribute definitions of dynamic classes and addons in attr_define. Reading
 * maps each row to an AttributeDefinition and uses defaults for columns that the class manager's
 * level or the cursor marks as absent. Inserts and updates each run through one prepared statement
 * per batch, bound once per attribute. The value type is written as its code, followed by a colon
 * and the entry type's code when there is one. AddonTableManager calls insertAttributes and
 * updateAttributes inside its own transactions and calls getAttributes when it maps addon rows.
 */
package org.melvario.dynamic;

import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader;
import org.melvario.db.DatabaseException;
import org.melvario.db.SqlUtils;
import org.melvario.db.TableManager;
import org.melvario.db.TableDefinition;
import org.melvario.a.query.BindableStatement;
import org.melvario.a.query.Condition;
import org.melvario.a.query.SelectBase;
import org.melvario.a.query.StatementExecutor;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassManager;
import org.melvario.model.Describable;
import org.melvario.model.ValueType;
import org.melvario.util.LogUtil;
import org.melvario.util.MimeType;
import org.melvario.g.time.TimeUtil;

public class AttrTableManager extends DynamicQueryBase<AttrDefineTable, AttributeDefinition> {

    public AttrTableManager() {
        super(AttrDefineTable.INSTANCE);
    }

    /**
     * A new mapper is built for every query; it reads the outer manager's database on each row.
     */
    @NonNull
    @Override
    protected CursorReader.ListReader<AttributeDefinition> getQuery() {
        return new AttrRowMapper();
    }

    private class AttrRowMapper extends CursorReader.ListReader {

        @Override
        public Object readItem(@NonNull Map map, @NonNull Cursor cursor) {
            return mapAttr(map, cursor);
        }

        private AttrRowMapper() {
            super(AttrDefineTable.INSTANCE);
        }

        public AttributeDefinition mapAttr(@NonNull Map<ColumnDef, Integer> columns,
                @NonNull Cursor cursor) {
            // Both fromString and parseContainerType receive the whole stored text, including any
            // colon and entry code that insertAttributes appended; a null from fromString aborts
            // the read with a DatabaseException.
            String valueTypeStr = cursor.getString(columns.get(AttrDefineTable.valueType));
            ValueType valueType = ValueType.fromString(valueTypeStr);
            if (valueType == null) {
                String msg = "unsupported dynamic attribute value type: " + valueTypeStr;
                throw new DatabaseException(msg, new IllegalArgumentException(msg));
            }
            // The entry type is parsed from the same text as the value type.
            ValueType entryType = ValueType.parseContainerType(valueTypeStr);

            String defaultValue = cursor.getString(columns.get(AttrDefineTable.defaultValue));
            ClassDatabase<?, ?> clazzDatabase = getDatabase();
            ClassManager classManager = clazzDatabase.getClassManager();
            int dbVersion = classManager.getLevel();

            final MimeType logicType;
            final boolean allowNull;
            final boolean isUnique;
            final String valueFormat;
            final String valueUnit;
            // schema levels up to 2 have no logic type, flag, format or unit columns
            if (2 >= dbVersion) {
                logicType = MimeType.UNCERTERN;
                allowNull = true;
                isUnique = false;
                valueFormat = "";
                valueUnit = "";
            } else {
                // A negative index means the cursor lacks the column. The fallbacks are then
                // UNCERTERN, false for both flags, and null for format and unit, whereas level 2
                // and below use empty strings.
                logicType = columns.get(AttrDefineTable.logicType) < 0 ? MimeType.UNCERTERN
                        : new MimeType(cursor.getString(columns.get(AttrDefineTable.logicType)));

                int allowNullIdx = columns.get(AttrDefineTable.allowNull);
                // Any nonzero stored integer reads as true, and a missing column reads as false.
                allowNull = allowNullIdx >= 0 && 0 != cursor.getInt(allowNullIdx);

                int isUniqueIdx = columns.get(AttrDefineTable.isUnique);
                isUnique = isUniqueIdx >= 0 && 0 != cursor.getInt(isUniqueIdx);

                int valueFormatIdx = columns.get(AttrDefineTable.valueFormat);
                valueFormat = valueFormatIdx >= 0 ? cursor.getString(valueFormatIdx) : null;

                int valueUnitIdx = columns.get(AttrDefineTable.valueUnit);
                valueUnit = valueUnitIdx >= 0 ? cursor.getString(valueUnitIdx) : null;
            }
            // Show order is read whenever its column is present, at any level; otherwise it is 0.
            int showOrderIdx = columns.get(AttrDefineTable.showOrder);
            int showOrder = showOrderIdx >= 0 ? cursor.getInt(showOrderIdx) : 0;

            // Arguments follow the constructor's order: author gid, class code, object gid, row
            // id, attribute code and name, then the types, flags, default, limits, format, unit
            // and order.
            return new AttributeDefinition(
                    cursor.getLong(columns.get(BaseObjectTable.authorGid)),
                    cursor.getString(columns.get(AttrDefineTable.clazzCode)),
                    cursor.getLong(columns.get(BaseObjectTable.objGid)),
                    cursor.getLong(columns.get(TableDefinition.ID_COLUMN)),
                    cursor.getString(columns.get(AttrDefineTable.attrCode)),
                    cursor.getString(columns.get(AttrDefineTable.attrName)),
                    logicType, valueType, entryType, allowNull, isUnique,
                    defaultValue,
                    cursor.getString(columns.get(AttrDefineTable.valueLimit1)),
                    cursor.getString(columns.get(AttrDefineTable.valueLimit2)),
                    valueFormat, valueUnit,
                    showOrder
            );
        }
    }

    /**
     * From schema level 3 on, results are ordered by show_order. Any failure returns an empty list,
     * which looks the same as a class with no attributes.
     */
    @NonNull
    public List<AttributeDefinition> getAttributes(@NonNull String clazzCode) {
        try {
            SelectBase.TableSelect select = new SelectBase.TableSelect(AttrDefineTable.INSTANCE)
                    .whereEquals(AttrDefineTable.clazzCode, clazzCode);
            // schema levels up to 2 have no show_order column
            if (2 < getDatabase().getClassManager().getLevel()) {
                select.orderBy(AttrDefineTable.showOrder);
            }
            return listByFilter(select);
        } catch (Exception e) {
            LogUtil.warn("YoAttributeTableManager", "query tag attribute failed", e);
            return new ArrayList<>();
        }
    }

    /**
     * Removes every attribute row of the class and returns true whatever the deleter reports.
     */
    public boolean deleteAttributes(@NonNull String clazzCode) {
        ClassDatabase<?, ?> db = getDatabase();
        new TableManager.Deleter().delete(db, getTable(),
                new Condition(AttrDefineTable.clazzCode, clazzCode));
        return true;
    }

    /**
     * Inserts in list order through one reused statement and stops at the first insert that
     * returns -1; earlier attributes keep their new row ids, and the outcome is passed to close.
     * An empty list returns true.
     */
    public boolean insertAttributes(@NonNull List<AttributeDefinition> attributes) {
        Describable schema = getSchema();
        StatementExecutor stmt = createInsertStatement();
        boolean ok = true;
        for (AttributeDefinition attribute : attributes) {
            // Create time and modify time share one timestamp for each attribute.
            long createdTime = TimeUtil.now();
            String defaultValue = attribute.getDefaultValue();
            // A null default, limit, format or unit is stored as an empty string.
            if (defaultValue == null) defaultValue = "";
            String logicTypeStr = attribute.getLogicType().getKey();
            String valueTypeStr = attribute.getValueType().getCode();
            // For example, a value type with code "A" and an entry type with code "B" is stored as
            // "A:B", which mapAttr passes to parseContainerType to recover "B".
            if (null != attribute.getEntryType()) {
                valueTypeStr += ":" + attribute.getEntryType().getCode();
            }
            BindableStatement.StatementBinder binder = stmt.getHandler();
            // The author gid is the schema's sequence, and updateAttributes matches rows on the
            // same value. The object gid comes from the attribute's identify plug.
            binder.bindLong(BaseObjectTable.authorGid, schema.getSequence());
            binder.bindLong(BaseObjectTable.objGid, attribute.getIdentifyPlug().getSequence());
            binder.bindLong(BaseObjectTable.createTime, createdTime);
            binder.bindLong(BaseObjectTable.modifyTime, createdTime);
            binder.bindString(AttrDefineTable.clazzCode, attribute.getClazzCode());
            binder.bindString(AttrDefineTable.attrCode, attribute.getCode());
            binder.bindString(AttrDefineTable.attrName, attribute.getName());
            binder.bindString(AttrDefineTable.logicType, logicTypeStr);
            binder.bindString(AttrDefineTable.valueType, valueTypeStr);
            binder.bindString(AttrDefineTable.defaultValue, String.valueOf(defaultValue));
            binder.bindString(AttrDefineTable.valueLimit1,
                    attribute.getValueLimit1() == null ? "" : attribute.getValueLimit1());
            binder.bindString(AttrDefineTable.valueLimit2,
                    attribute.getValueLimit2() == null ? "" : attribute.getValueLimit2());
            binder.bindString(AttrDefineTable.valueFormat,
                    attribute.getValueFormat() == null ? "" : attribute.getValueFormat());
            binder.bindString(AttrDefineTable.valueUnit,
                    attribute.getValueUnit() == null ? "" : attribute.getValueUnit());
            binder.bindInt(AttrDefineTable.showOrder, attribute.getShowOrder());
            binder.bindInt(AttrDefineTable.allowNull, attribute.isAllowNull() ? 1 : 0);
            binder.bindInt(AttrDefineTable.isUnique, attribute.isUnique() ? 1 : 0);
            // A row id of -1 marks a failed insert; ok reflects only the latest insert, and the
            // loop breaks as soon as ok turns false.
            long rowId = stmt.insert();
            ok = !(-1 == rowId);
            if (!ok) break;
            // The new row id is written back to the attribute through its identify plug.
            attribute.getIdentifyPlug().setId(rowId);
        }
        stmt.close(ok);
        return ok;
    }

    /**
     * Builds the INSERT once per batch; clauses[0] holds the column list and clauses[1] the
     * matching value placeholders.
     */
    private StatementExecutor createInsertStatement() {
        ClassDatabase<?, ?> db = getDatabase();
        BindableStatement.InsertValues query = new BindableStatement.InsertValues(table)
                .addColumn(BaseObjectTable.authorGid)
                .addColumn(BaseObjectTable.objGid)
                .addColumn(BaseObjectTable.createTime)
                .addColumn(BaseObjectTable.modifyTime)
                .addColumn(AttrDefineTable.clazzCode)
                .addColumn(AttrDefineTable.attrCode)
                .addColumn(AttrDefineTable.attrName)
                .addColumn(AttrDefineTable.valueType)
                .addColumn(AttrDefineTable.defaultValue)
                .addColumn(AttrDefineTable.valueLimit1)
                .addColumn(AttrDefineTable.valueLimit2)
                .addColumn(AttrDefineTable.valueFormat)
                .addColumn(AttrDefineTable.valueUnit)
                .addColumn(AttrDefineTable.showOrder)
                .addColumn(AttrDefineTable.allowNull)
                .addColumn(AttrDefineTable.isUnique)
                .addColumn(AttrDefineTable.logicType);
        CharSequence[] clauses = query.toSql(db);
        String nativeSql = String.format("INSERT INTO %1$s (%2$s) VALUES (%3$s)",
                SqlUtils.resolveTableName(db, table), clauses[0], clauses[1]);
        StatementExecutor stmt = new StatementExecutor();
        stmt.open(db, nativeSql, query);
        return stmt;
    }

    /**
     * Updates in list order. Any exception is logged, ends the batch, closes the statement with
     * false and makes the method return false. An empty list returns true.
     */
    public boolean updateAttributes(@NonNull List<AttributeDefinition> attributes) {
        Describable schema = getSchema();
        StatementExecutor stmt = createUpdateStatement();
        boolean ok = false;
        try {
            for (AttributeDefinition attribute : attributes) {
                long now = TimeUtil.now();
                String defaultValue = attribute.getDefaultValue();
                if (defaultValue == null) defaultValue = "";
                String logicTypeStr = attribute.getLogicType().getKey();
                String valueTypeStr = attribute.getValueType().getCode();
                if (null != attribute.getEntryType()) {
                    valueTypeStr += ":" + attribute.getEntryType().getCode();
                }
                BindableStatement.StatementBinder binder = stmt.getHandler();
                binder.bindString(AttrDefineTable.logicType, logicTypeStr);
                binder.bindString(AttrDefineTable.valueType, valueTypeStr);
                binder.bindString(AttrDefineTable.defaultValue, defaultValue);
                binder.bindString(AttrDefineTable.valueLimit1,
                        attribute.getValueLimit1() == null ? "" : attribute.getValueLimit1());
                binder.bindString(AttrDefineTable.valueLimit2,
                        attribute.getValueLimit2() == null ? "" : attribute.getValueLimit2());
                binder.bindString(AttrDefineTable.valueFormat,
                        attribute.getValueFormat() == null ? "" : attribute.getValueFormat());
                binder.bindString(AttrDefineTable.valueUnit,
                        attribute.getValueUnit() == null ? "" : attribute.getValueUnit());
                binder.bindInt(AttrDefineTable.showOrder, attribute.getShowOrder());
                binder.bindInt(AttrDefineTable.allowNull, attribute.isAllowNull() ? 1 : 0);
                binder.bindInt(AttrDefineTable.isUnique, attribute.isUnique() ? 1 : 0);
                // Modify time is refreshed on every update, while create time, object gid and
                // attribute name are not in the SET list and keep their stored values.
                binder.bindLong(AttrDefineTable.modifyTime, now);

                // These three values fill the WHERE clause, so only the row with this author,
                // class code and attribute code changes; the update count is not checked, so a
                // missing row does not count as a failure.
                binder.bindLong(BaseObjectTable.authorGid, schema.getSequence());
                binder.bindString(AttrDefineTable.clazzCode, attribute.getClazzCode());
                binder.bindString(AttrDefineTable.attrCode, attribute.getCode());
                stmt.executeUpdate();
            }
            ok = true;
        } catch (Exception e) {
            LogUtil.error("YoAttributeTableManager", "update dynamic attribute failed", e);
        } finally {
            stmt.close(ok);
        }
        return ok;
    }

    /**
     * The SET list has no attr_name, so a renamed attribute keeps its stored name after
     * updateAttributes.
     */
    private StatementExecutor createUpdateStatement() {
        ClassDatabase<?, ?> db = getDatabase();
        BindableStatement.UpdateQuery query = new BindableStatement.UpdateQuery(table)
                .set(AttrDefineTable.valueType)
                .set(AttrDefineTable.defaultValue)
                .set(AttrDefineTable.valueLimit1)
                .set(AttrDefineTable.valueLimit2)
                .set(AttrDefineTable.valueFormat)
                .set(AttrDefineTable.valueUnit)
                .set(AttrDefineTable.showOrder)
                .set(AttrDefineTable.allowNull)
                .set(AttrDefineTable.isUnique)
                .set(AttrDefineTable.logicType)
                .set(AttrDefineTable.modifyTime)
                .where(BaseObjectTable.authorGid)
                .where(AttrDefineTable.clazzCode)
                .where(AttrDefineTable.attrCode);
        // Here toSql returns the complete statement, unlike the insert builder, which returns a
        // pair of clauses.
        String nativeSql = query.toSql(db);
        StatementExecutor stmt = new StatementExecutor();
        stmt.open(db, nativeSql, query);
        return stmt;
    }
}
