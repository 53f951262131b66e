/*
 * Stores and queries directed relations between objects in one SQLite table. Each row links an A
 * object (type code and id) to a B object (type code and id), with a relData string, the schema's
 * sequence as authorGid and a creation time. Finders build selects on one side of the relation and
 * turn the cursor into keys, ids or a key-to-relData map through the nested cursor readers. Most
 * finders log failures and return an empty result, while getRelationMap rethrows. Writers run
 * inside SqliteHelper transactions, and the inserts share one compiled INSERT OR FAIL shape and
 * one binding routine whose positions must stay in the same column order. Several deletes and
 * addRelation scope rows by the current authorGid, while the lookups, deleteObjectRelations and
 * existsRelation do not.
 */
package org.melvario.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.a.query.BindableStatement;
import org.melvario.a.query.Condition;
import org.melvario.a.query.Operator;
import org.melvario.a.query.ParamConditions;
import org.melvario.a.query.SelectBase;
import org.melvario.g.time.TimeUtil;
import org.melvario.model.Describable;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectKey;
import org.melvario.model.Pair;
import org.melvario.model.TypeDescriptor;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class ObjectRelationTableManager extends TableManager<OrmTable> {

    @NonNull
    @Override
    public DatabaseManager getDatabase() {
        return getSqlDatabase();
    }

    /**
     * Binds the manager to OrmTable.INSTANCE, which every query and insert here also names
     * directly through its column fields.
     */
    public ObjectRelationTableManager() {
        super(OrmTable.INSTANCE);
    }

    @NonNull
    public SqliteHelper getSqlDatabase() {
        // Casts the base manager's database, so a ClassCastException follows if it is not a
        // SqliteHelper; every method in this class depends on this cast.
        return (SqliteHelper) super.getDatabase();
    }

    public List<ObjectKey> findRelatedObjects(@NonNull String aType, @NonNull MutableObject.MutableObjectHolder holder) {
        // Delegates with the object inside the holder, so the holder must already carry one.
        return findRelatedObjectsByKey(aType, holder.getObject());
    }

    public List<ObjectKey> findRelatedObjectsByKey(@NonNull String aType, @NonNull MutableObject obj) {
        final SqliteHelper databaseManager = getSqlDatabase();
        Cursor cursor = null;
        try {
            // Looks from the B side: rows whose B type and id equal obj's and whose A type equals
            // aType yield their A type and id.
            cursor = databaseManager.rawQuery(new SelectBase.TableSelect(OrmTable.INSTANCE)
                    .addColumns(OrmTable.INSTANCE.objATypeColumn, OrmTable.INSTANCE.objAId)
                    .whereEquals(OrmTable.INSTANCE.objATypeColumn, aType)
                    .whereEquals(OrmTable.INSTANCE.objBTypeColumn, obj.getType())
                    .whereEquals(OrmTable.INSTANCE.objBId, obj.getId())
                    .build(databaseManager), (String[]) null);
            // OwnerObjectMapper reads exactly the two A columns selected above, so the selected
            // columns and the mapper must change together.
            return new OwnerObjectMapper().fill(cursor).getResult();
        } catch (Exception ex) {
            LogUtil.warn("ObjectRelationTableManager", "query relation failed", ex);
            return new ArrayList<>();
        } finally {
            // The mapper has already built its list before this runs, so closing here on both
            // success and failure loses no data.
            if (null != cursor && !cursor.isClosed()) cursor.close();
        }
    }

    public List<ObjectKey> findRelatedObjectsByRef(@NonNull ObjectKey.HasObjectKey hasKey) {
        // The key's type and id are matched against the B columns by findRelatedObjectsById,
        // giving the A objects that point at this key.
        return findRelatedObjectsById(hasKey.getKey().getType(), hasKey.getKey().getId());
    }

    public List<ObjectKey> findRelatedObjectsById(@NonNull String aType, long id) {
        final SqliteHelper databaseManager = getSqlDatabase();
        Cursor cursor = null;
        try {
            // aType is compared with the B type column and id with the B id. With no filter on the
            // A type, A keys of every type are returned.
            cursor = databaseManager.rawQuery(new SelectBase.TableSelect(OrmTable.INSTANCE)
                    .addColumns(OrmTable.INSTANCE.objATypeColumn, OrmTable.INSTANCE.objAId)
                    .whereEquals(OrmTable.INSTANCE.objBTypeColumn, aType)
                    .whereEquals(OrmTable.INSTANCE.objBId, id)
                    .build(databaseManager), (String[]) null);
            return new OwnerObjectMapper().fill(cursor).getResult();
        } catch (Exception ex) {
            LogUtil.warn("ObjectRelationTableManager", "query relation failed", ex);
            return new ArrayList<>();
        } finally {
            if (null != cursor && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal.
     */
    private static String escapeLiteral(@Nullable String value) {
        // For example, O'Brien becomes O''Brien, and a null value stays null.
        return null == value ? null : value.replace("'", "''");
    }

    @NonNull
    public <T> List<T> selectJoinedObjects(
            @NonNull TypeDescriptor aDesc, long aId, @NonNull TypeDescriptor bDesc,
            @NonNull TableDefinition objectTable, @NonNull CursorReader.ListReader<T> reader, @NonNull String... relDatas) {
        final SqliteHelper databaseManager = getSqlDatabase();
        Cursor cursor = null;
        try {
            // For A code a, id 7 and B code b, this builds SELECT OBJ.* FROM <objects> OBJ INNER
            // JOIN orm_table REL ON ((REL.bId=OBJ.id) AND (REL.bType='b')) WHERE (REL.aType ='a')
            // AND (REL.aId =7). aId is a long and is appended as plain digits.
            StringBuilder sql = new StringBuilder("SELECT OBJ.* FROM ").append(SqlUtils.resolveTableName(databaseManager, objectTable)).append(" OBJ");
            // Each matching relation row yields one output row, so an object linked several times
            // with different relData values appears once per link.
            sql.append(" INNER JOIN ").append("orm_table").append(" REL");
            sql.append(" ON (");
            sql.append("(REL.").append(OrmTable.INSTANCE.objBId.name).append("=OBJ.").append(TableDefinition.ID_COLUMN.name).append(")");
            // bDesc's code is inlined as a quoted literal after escapeLiteral. StringBuilder
            // writes a null code as the text null inside the quotes.
            sql.append(" AND (REL.").append(OrmTable.INSTANCE.objBTypeColumn.name).append("='").append(escapeLiteral(bDesc.getCode())).append("')");
            sql.append(")");
            sql.append(" WHERE");
            sql.append(" (REL.").append(OrmTable.INSTANCE.objATypeColumn.name).append(" ='").append(escapeLiteral(aDesc.getCode())).append("')");
            sql.append(" AND (REL.").append(OrmTable.INSTANCE.objAId.name).append(" =").append(aId).append(")");
            //relData
            if (!CollectionUtils.isEmpty(relDatas)) {
                // For relDatas x and y this adds AND (REL.relData='x' OR REL.relData='y'). The
                // outer parentheses keep the OR alternatives from loosening the preceding AND
                // conditions.
                sql.append(" AND (REL.").append(OrmTable.INSTANCE.relData.name).append("='").append(escapeLiteral(relDatas[0])).append("'");
                if (relDatas.length > 1) {
                    // Starts at index 1 because the first value already opened the group without
                    // an OR.
                    for (int i = 1; i < relDatas.length; i++) {
                        sql.append(" OR REL.").append(OrmTable.INSTANCE.relData.name).append("='").append(escapeLiteral(relDatas[i])).append("'");
                    }
                }
                sql.append(")");
            }
            // No bind arguments are passed because every value is already inlined in the SQL text.
            cursor = databaseManager.rawQuery(sql.toString(), (String[]) null);
            // OBJ.* returns only the object table's columns, not the relation's, so the reader
            // must be built for objectTable.
            return reader.fill(cursor).getResult();
        } catch (Exception ex) {
            LogUtil.warn("ObjectRelationTableManager", "query relation failed", ex);
            return new ArrayList<>();
        } finally {
            if (null != cursor && !cursor.isClosed()) cursor.close();
        }
    }

    @NonNull
    public List<ObjectKey> findRelatedObjectsFiltered(@NonNull TypeDescriptor aDesc, long aId, @Nullable String relData, @Nullable Operator op) {
        final SqliteHelper databaseManager = getSqlDatabase();
        Cursor cursor = null;
        try {
            // Looks from the A side and returns the B type and id of each relation the A object
            // holds.
            final SelectBase.TableSelect select = new SelectBase.TableSelect(OrmTable.INSTANCE)
                    .addColumns(OrmTable.INSTANCE.objBTypeColumn, OrmTable.INSTANCE.objBId)
                    .whereEquals(OrmTable.INSTANCE.objATypeColumn, aDesc.getCode())
                    .whereEquals(OrmTable.INSTANCE.objAId, aId);
            // When ObjectUtils.isEmpty reports relData empty, the relData filter is dropped
            // entirely. Otherwise op chooses the comparison, falling back to EQUAL when op is
            // null.
            if (!ObjectUtils.isEmpty(relData)) {
                select.whereCompare(OrmTable.INSTANCE.relData, relData, null == op ? Operator.EQUAL : op);
            }
            cursor = databaseManager.rawQuery(select.build(databaseManager), (String[]) null);
            // RelatedObjectMapper reads the two B columns selected above.
            return new RelatedObjectMapper().fill(cursor).getResult();
        } catch (Exception ex) {
            LogUtil.warn("ObjectRelationTableManager", "query relation failed", ex);
            return new ArrayList<>();
        } finally {
            if (null != cursor && !cursor.isClosed()) cursor.close();
        }
    }

    public List<Long> findRelatedIds(@NonNull TypeDescriptor aDesc, long aId, @NonNull TypeDescriptor bDesc, @NonNull String relData, @Nullable Operator op) {
        final SqliteHelper databaseManager = getSqlDatabase();
        Cursor cursor = null;
        try {
            // Unlike findRelatedObjectsFiltered, relData is always compared here, even when empty,
            // and the B type must match too. Only B ids are selected, for IdMapper.
            cursor = databaseManager.rawQuery(new SelectBase.TableSelect(OrmTable.INSTANCE)
                    .addColumns(OrmTable.INSTANCE.objBId)
                    .whereEquals(OrmTable.INSTANCE.objATypeColumn, aDesc.getCode())
                    .whereEquals(OrmTable.INSTANCE.objAId, aId)
                    .whereEquals(OrmTable.INSTANCE.objBTypeColumn, bDesc.getCode())
                    .whereCompare(OrmTable.INSTANCE.relData, relData, null == op ? Operator.EQUAL : op)
                    .build(databaseManager), (String[]) null);
            return new IdMapper().fill(cursor).getResult();
        } catch (Exception ex) {
            LogUtil.warn("ObjectRelationTableManager", "query relation failed", ex);
            return new ArrayList<>();
        } finally {
            if (null != cursor && !cursor.isClosed()) cursor.close();
        }
    }

    @NonNull
    public List<Long> findRelatedIdsByKey(@NonNull String aType, long aId, @NonNull String bType) {
        final SqliteHelper databaseManager = getSqlDatabase();
        Cursor cursor = null;
        try {
            // Returns the B ids of A's relations to objects of bType, with any relData.
            cursor = databaseManager.rawQuery(new SelectBase.TableSelect(OrmTable.INSTANCE)
                    .addColumns(OrmTable.INSTANCE.objBId)
                    .whereEquals(OrmTable.INSTANCE.objATypeColumn, aType)
                    .whereEquals(OrmTable.INSTANCE.objAId, aId)
                    .whereEquals(OrmTable.INSTANCE.objBTypeColumn, bType)
                    .build(databaseManager), (String[]) null);
            return new IdMapper().fill(cursor).getResult();
        } catch (Exception ex) {
            LogUtil.warn("ObjectRelationTableManager", "query relation failed", ex);
            return new ArrayList<>();
        } finally {
            if (null != cursor && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * insert relation without check
     *
     * @param aKey    object a
     * @param bKey    object b
     * @param relData relation data
     */
    public long insertRelation(@NonNull ObjectKey aKey, @NonNull ObjectKey bKey, @Nullable String relData) {
        return insertRelationRow(aKey.getType(), aKey.getId(), bKey.getType(), bKey.getId(), relData);
    }

    /**
     * insert relation without check
     *
     * @param aType   object a type
     * @param aId     object a id
     * @param bType   object b type
     * @param bId     object b id
     * @param relData relation data
     */
    public long insertRelationRow(@NonNull String aType, long aId, @NonNull String bType, long bId, @Nullable String relData) {
        final SqliteHelper databaseManager = getSqlDatabase();
        // The schema sequence read here becomes the authorGid of the new row.
        final Describable schemaInfo = databaseManager.getSchema();
        // A null relData is stored as an empty string, so rows written through this path hold no
        // SQL NULL relData.
        String relDataNES = null == relData ? "" : relData;
        // The time is read once, before the transaction starts, and written as createTime.
        long now = TimeUtil.now();
        SQLiteStatement statement = null;
        // The transaction starts before the try so that the finally always pairs it with
        // endTransaction.
        databaseManager.startTransaction();
        try {
            statement = compileInsertStatement(databaseManager);
            bindInsertValues(schemaInfo, statement, aType, aId, bType, bId, relDataNES, now);
            long lastRowId = statement.executeInsert();
            // executeInsert gives -1 when no row went in. In that case markTransactionSuccessful
            // is skipped, the transaction ends unmarked, and -1 is returned after the finally.
            if (-1L != lastRowId) {
                databaseManager.markTransactionSuccessful();
                return lastRowId;
            }
        } catch (Exception ex) {
            // Any failure, including an INSERT OR FAIL constraint violation, surfaces as
            // DatabaseException, while the finally still ends the transaction unmarked.
            throw new DatabaseException("add object relation failed: " + ex.getMessage(), ex);
        } finally {
            databaseManager.endTransaction();
            // The statement is compiled anew for each call and closed only after the transaction
            // has ended.
            if (null != statement) statement.close();
        }
        return -1L;
    }

    private SQLiteStatement compileInsertStatement(@NonNull DatabaseManager databaseManager) {
        // Column order here fixes the placeholder positions: authorGid 1, A type 2, A id 3, B type
        // 4, B id 5, relData 6 and createTime 7. bindInsertValues must mirror this order.
        CharSequence[] parts = new BindableStatement.InsertValues(table)
                .addColumn(OrmTable.INSTANCE.authorGid)
                .addColumn(OrmTable.INSTANCE.objATypeColumn)
                .addColumn(OrmTable.INSTANCE.objAId)
                .addColumn(OrmTable.INSTANCE.objBTypeColumn)
                .addColumn(OrmTable.INSTANCE.objBId)
                .addColumn(OrmTable.INSTANCE.relData)
                .addColumn(OrmTable.INSTANCE.createTime)
                .toSql(databaseManager);
        // The two parts from toSql fill the column list and the values list. OR FAIL makes a
        // constraint violation stop this statement and raise an error.
        return databaseManager.compileStatement(String.format("INSERT OR FAIL INTO %1$s (%2$s) VALUES (%3$s)", SqlUtils.resolveTableName(databaseManager, table), parts[0], parts[1]));
    }

    private void bindInsertValues(@NonNull Describable schemaInfo, @NonNull SQLiteStatement statement, String aType, long aId, String bType, long bId, @Nullable String relData, long now) {
        // Clearing first drops any values left bound from an earlier use of the statement.
        statement.clearBindings();
        // authorGid is the schema's sequence, the same value that addRelation and the scoped
        // deletes filter on.
        statement.bindLong(1, schemaInfo.getSequence());
        statement.bindString(2, aType);
        statement.bindLong(3, aId);
        statement.bindString(4, bType);
        statement.bindLong(5, bId);
        // Null becomes empty here as well. This matters for addRelation, which passes relData
        // through unchanged.
        statement.bindString(6, null == relData ? "" : relData);
        statement.bindLong(7, now);
    }

    public String getRelationValue(String aType, long aId, String bType, long bId) {
        final SqliteHelper databaseManager = getSqlDatabase();
        Cursor cursor = null;
        try {
            // Matches both keys in full but not authorGid, and returns the relData of the first
            // matching row in cursor order.
            cursor = databaseManager.rawQuery(new SelectBase.TableSelect(table)
                    .addColumns(OrmTable.INSTANCE.relData)
                    .whereEquals(OrmTable.INSTANCE.objATypeColumn, aType)
                    .whereEquals(OrmTable.INSTANCE.objAId, aId)
                    .whereEquals(OrmTable.INSTANCE.objBTypeColumn, bType)
                    .whereEquals(OrmTable.INSTANCE.objBId, bId)
                    .build(databaseManager), (String[]) null);
            if (cursor.moveToNext()) {
                // relData is the only selected column, so getColumnIndex finds it.
                return cursor.getString(cursor.getColumnIndex(OrmTable.INSTANCE.relData.name));
            }
            return null;
        } catch (Exception ex) {
            // After logging, control falls through to the final return, so both an error and no
            // match give null.
            LogUtil.warn("ObjectRelationTableManager", "get relation data failed", ex);
        } finally {
            if (null != cursor && !cursor.isClosed()) cursor.close();
        }
        return null;
    }

    @NonNull
    public Map<ObjectKey, String> getRelationMap(@NonNull TypeDescriptor aDesc, long aId) {
        final SqliteHelper databaseManager = getSqlDatabase();
        Cursor cursor = null;
        try {
            // There is no addColumns call, so every column is selected, which ObjectStringMapper
            // needs for B type, B id and relData.
            cursor = databaseManager.rawQuery(new SelectBase.TableSelect(table)
                    .whereEquals(OrmTable.INSTANCE.objATypeColumn, aDesc.getCode())
                    .whereEquals(OrmTable.INSTANCE.objAId, aId)
                    .build(databaseManager), (String[]) null);
            // An empty cursor returns a fresh empty map without running the reader.
            if (cursor.getCount() <= 0) {
                return new HashMap<>();
            }
            // Each row maps its B key to its relData. If two rows give equal B keys, the later
            // row's value replaces the earlier one.
            return new ObjectStringMapper().fill(cursor).getResult();
        } catch (Exception ex) {
            LogUtil.warn("ObjectRelationTableManager", "get relation data failed", ex);
            // Unlike the finders, this method rethrows after logging, so callers get an exception
            // rather than an empty map.
            throw new DatabaseException("get relation data failed", ex);
        } finally {
            if (null != cursor && !cursor.isClosed()) cursor.close();
        }
    }

    public boolean addRelationByRef(@NonNull ObjectKey.HasObjectKey aKey, @NonNull ObjectKey.HasObjectKey bKey, @Nullable String relData) {
        // Unwraps both keys and delegates to the overload that takes type strings and ids.
        return addRelation(aKey.getKey().getType(), aKey.getKey().getId(), bKey.getKey().getType(), bKey.getKey().getId(), relData);
    }

    public boolean addRelation(@NonNull ObjectKey aKey, @NonNull ObjectKey bKey, @Nullable String relData) {
        return addRelation(aKey.getType(), aKey.getId(), bKey.getType(), bKey.getId(), relData);
    }

    /**
     * add relation
     *
     * @param aType   object a type
     * @param aId     object a id
     * @param bType   object b type
     * @param bId     object b id
     * @param relData relation data
     * @return true if the relation add successfully
     */
    public boolean addRelation(@NonNull String aType, long aId, @NonNull String bType, long bId, @Nullable String relData) {
        final SqliteHelper databaseManager = getSqlDatabase();
        final Describable schemaInfo = databaseManager.getSchema();
        SQLiteStatement statement = null;
        // The delete and the insert share one transaction, so the old rows and the new row are
        // committed or discarded together.
        databaseManager.startTransaction();
        try {
            Map<ColumnDef, Object> conditions = new HashMap<>();
            conditions.put(OrmTable.INSTANCE.authorGid, schemaInfo.getSequence());
            conditions.put(OrmTable.INSTANCE.objATypeColumn, aType);
            conditions.put(OrmTable.INSTANCE.objAId, aId);
            conditions.put(OrmTable.INSTANCE.objBTypeColumn, bType);
            conditions.put(OrmTable.INSTANCE.objBId, bId);
            // Removes every row for this A and B pair under the current authorGid, whatever its
            // relData. The insert that follows then leaves one row for the pair carrying the new
            // relData.
            new Deleter().delete(getSqlDatabase(), getTable(), conditions);
            statement = compileInsertStatement(databaseManager);
            bindInsertValues(schemaInfo, statement, aType, aId, bType, bId, relData, TimeUtil.now());
            // A -1 insert returns false without marking success, so the transaction ends unmarked,
            // together with the delete above.
            if (-1L == statement.executeInsert()) {
                return false;
            }
            databaseManager.markTransactionSuccessful();
            return true;
        } finally {
            // There is no catch block, so exceptions from the delete or the insert propagate
            // unwrapped after the transaction ends unmarked.
            databaseManager.endTransaction();
            if (null != statement) statement.close();
        }
    }

    public boolean deleteRelationsByRef(@NonNull ObjectKey.HasObjectKey hasKey, @NonNull String relData) {
        return deleteRelationsByName(hasKey.getKey(), relData);
    }

    public boolean deleteRelationsByName(@NonNull ObjectKey obj, @NonNull String relData) {
        // An empty relData returns false without touching the table, so this method cannot fall
        // through to deleting all of obj's relations.
        if (ObjectUtils.isEmpty(relData)) return false;
        final SqliteHelper databaseManager = getSqlDatabase();
        final Describable schemaInfo = databaseManager.getSchema();
        try {
            // Removes the A object's rows that carry exactly this relData under the current
            // authorGid, to any B. It returns true whenever Deleter's result is zero or more,
            // including when nothing matched.
            return 0 <= new Deleter().delete(databaseManager, getTable(),
                    new Condition(OrmTable.INSTANCE.authorGid, schemaInfo.getSequence()),
                    new Condition(OrmTable.INSTANCE.objATypeColumn, obj.getType()),
                    new Condition(OrmTable.INSTANCE.objAId, obj.getId()),
                    new Condition(OrmTable.INSTANCE.relData, relData));
        } catch (Exception ex) {
            throw new DatabaseException("delete object relation failed: " + ex.getMessage(), ex);
        }
    }

    public boolean deleteRelationsBetween(@NonNull ObjectKey aKey, @NonNull TypeDescriptor bType) {
        final SqliteHelper databaseManager = getSqlDatabase();
        final Describable schemaInfo = databaseManager.getSchema();
        try {
            // Removes all of A's relations to objects of bType under the current authorGid, for
            // any B id and any relData.
            return 0 <= new Deleter().delete(getSqlDatabase(), getTable(),
                    new Condition(OrmTable.INSTANCE.authorGid, schemaInfo.getSequence()),
                    new Condition(OrmTable.INSTANCE.objATypeColumn, aKey.getType()),
                    new Condition(OrmTable.INSTANCE.objAId, aKey.getId()),
                    new Condition(OrmTable.INSTANCE.objBTypeColumn, bType.getCode()));
        } catch (Exception ex) {
            throw new DatabaseException("delete object relation failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * delete one relation row
     *
     * @param aKey    object a
     * @param bKey    object b
     * @param relData relation data
     */
    public boolean deleteRelation(@NonNull ObjectKey aKey, @NonNull ObjectKey bKey, @Nullable String relData) {
        return deleteRelationRow(aKey.getType(), aKey.getId(), bKey.getType(), bKey.getId(), relData);
    }

    /**
     * delete one relation row
     *
     * @param aDesc   object a type descriptor
     * @param aId     object a id
     * @param bDesc   object b type descriptor
     * @param bId     object b id
     * @param relData relation data
     */
    public boolean deleteRelationByIds(@NonNull TypeDescriptor aDesc, long aId, @NonNull TypeDescriptor bDesc, long bId, @Nullable String relData) {
        return deleteRelationRow(aDesc.getCode(), aId, bDesc.getCode(), bId, relData);
    }

    /**
     * delete one relation row
     *
     * @param aType   object a type
     * @param aId     object a id
     * @param bType   object b type
     * @param bId     object b id
     * @param relData relation data
     */
    public boolean deleteRelationRow(@NonNull String aType, long aId, @NonNull String bType, long bId, @Nullable String relData) {
        final SqliteHelper databaseManager = getSqlDatabase();
        final Describable schemaInfo = databaseManager.getSchema();
        try {
            Map<ColumnDef, Object> conditions = new HashMap<>();
            conditions.put(OrmTable.INSTANCE.authorGid, schemaInfo.getSequence());
            conditions.put(OrmTable.INSTANCE.objATypeColumn, aType);
            conditions.put(OrmTable.INSTANCE.objAId, aId);
            conditions.put(OrmTable.INSTANCE.objBTypeColumn, bType);
            conditions.put(OrmTable.INSTANCE.objBId, bId);
            // When relData is empty this filter is omitted, so every row between the two objects
            // is removed whatever its relData.
            if (!ObjectUtils.isEmpty(relData)) {
                conditions.put(OrmTable.INSTANCE.relData, relData);
            }
            // A Deleter result of zero counts as success, so a pair with no rows still yields
            // true.
            return 0 <= new Deleter().delete(getSqlDatabase(), getTable(), conditions);
        } catch (Exception ex) {
            throw new DatabaseException("delete object relation failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * delete all relation of object A
     */
    public final int deleteObjectRelations(@NonNull String aType, long aId) {
        final SqliteHelper databaseManager = getSqlDatabase();
        databaseManager.startTransaction();
        try {
            // There is no authorGid condition here, so A's rows are removed whatever authorGid
            // they carry.
            Map<ColumnDef, Object> condition = new HashMap<>();
            condition.put(OrmTable.INSTANCE.objATypeColumn, aType);
            condition.put(OrmTable.INSTANCE.objAId, aId);
            // The result is Deleter's value, returned unchanged once the transaction is marked
            // successful.
            int success = new Deleter().delete(databaseManager, OrmTable.INSTANCE, condition);
            databaseManager.markTransactionSuccessful();
            return success;
        } catch (Exception ignored) {
        } finally {
            databaseManager.endTransaction();
        }
        // Reached only after an exception in the try. The exception is swallowed, and -1 keeps
        // failure apart from a result of zero.
        return -1;
    }

    /**
     * delete relation of object B
     */
    public final int deleteRelationsByKey(@NonNull String bType, long bId) {
        final SqliteHelper databaseManager = getSqlDatabase();
        final Describable schemaInfo = databaseManager.getSchema();
        databaseManager.startTransaction();
        try {
            // Matches rows that point at this B object from any A, limited to the current
            // authorGid.
            int success = new Deleter().delete(databaseManager, getTable(),
                    new Condition(OrmTable.INSTANCE.authorGid, schemaInfo.getSequence()),
                    new Condition(OrmTable.INSTANCE.objBTypeColumn, bType),
                    new Condition(OrmTable.INSTANCE.objBId, bId));
            databaseManager.markTransactionSuccessful();
            return success;
        } catch (Exception ignored) {
        } finally {
            databaseManager.endTransaction();
        }
        // Reached only after an exception; it is swallowed, the transaction ends unmarked, and -1
        // is returned.
        return -1;
    }

    public boolean existsRelation(@Nullable ObjectKey objA, @Nullable ObjectKey objB) {
        // A null on either side returns false without running a query.
        if (null != objA && null != objB) {
            final SqliteHelper databaseManager = getSqlDatabase();
            // The built pair holds a where clause and its string arguments. The clause is
            // formatted into the SQL and the arguments are passed to rawQuery separately.
            final Pair<String, String[]> where = new ParamConditions()
                    .addEquals(OrmTable.INSTANCE.objATypeColumn, objA.getType())
                    .addEquals(OrmTable.INSTANCE.objAId, objA.getId())
                    .addEquals(OrmTable.INSTANCE.objBTypeColumn, objB.getType())
                    .addEquals(OrmTable.INSTANCE.objBId, objB.getId())
                    .build();
            Cursor cursor = null;
            try {
                // SELECT 1 only marks matching rows; authorGid is not compared.
                cursor = databaseManager.rawQuery(String.format("SELECT 1 as obj_exists FROM %1$s WHERE %2$s", SqlUtils.resolveTableName(databaseManager, table), where.getFirst()), where.getSecond());
                // Errors fall through to false, so false covers both no match and a failed query.
                return cursor.getCount() > 0;
            } catch (Exception ignored) {
            } finally {
                if (null != cursor && !cursor.isClosed()) cursor.close();
            }
        }
        return false;
    }

    /**
     * Builds a map from each row's B key to its relData, fed by getRelationMap with cursors that
     * select all columns.
     */
    public static class ObjectStringMapper extends CursorReader<Map<ObjectKey, String>> {

        private final Map<ObjectKey, String> entries = new HashMap<>();

        public ObjectStringMapper() {
            super(OrmTable.INSTANCE);
        }

        @NonNull
        @Override
        public Map<ObjectKey, String> getResult() {
            // Returns a copy, so a later reset or further rows do not change a map already handed
            // out.
            return getEntries();
        }

        @Override
        public CursorReader<Map<ObjectKey, String>> reset() {
            // Clearing lets one instance be refilled without mixing in rows from an earlier
            // cursor.
            entries.clear();
            return this;
        }

        @Override
        public boolean readRow(@NonNull Map<ColumnDef, Integer> columnMap, @NonNull Cursor cursor) {
            // columnMap.get returns an Integer that is unboxed here. A missing column would throw
            // NullPointerException, so the cursor must include B type, B id and relData.
            final ObjectKey objectKey = new ObjectKey.DefaultObjectKey(
                    cursor.getString(columnMap.get(OrmTable.INSTANCE.objBTypeColumn)),
                    cursor.getLong(columnMap.get(OrmTable.INSTANCE.objBId)));
            final String relData = cursor.getString(columnMap.get(OrmTable.INSTANCE.relData));
            entries.put(objectKey, relData);
            return true;
        }

        @NonNull
        public Map<ObjectKey, String> getEntries() {
            return new HashMap<>(entries);
        }
    }

    /**
     * read object id mapper
     */
    private class IdMapper extends CursorReader.ListReader<Long> {
        protected IdMapper() {
            super(OrmTable.INSTANCE);
        }

        @Override
        public Long readItem(@NonNull Map<ColumnDef, Integer> columnMap, @NonNull Cursor cursor) {
            // Reads only the B id, the single column that findRelatedIds and findRelatedIdsByKey
            // select.
            return cursor.getLong(columnMap.get(OrmTable.INSTANCE.objBId));
        }
    }

    /**
     * Turns each row's A type and id into a key, for the two finders that select those A columns.
     */
    private class OwnerObjectMapper extends CursorReader.ListReader<ObjectKey> {
        protected OwnerObjectMapper() {
            super(OrmTable.INSTANCE);
        }

        @Override
        public ObjectKey readItem(@NonNull Map<ColumnDef, Integer> columnMap, @NonNull Cursor cursor) {
            // Both A columns must be present in the cursor, or unboxing the missing index throws.
            return new ObjectKey.DefaultObjectKey(cursor.getString(columnMap.get(OrmTable.INSTANCE.objATypeColumn)), cursor.getLong(columnMap.get(OrmTable.INSTANCE.objAId)));
        }
    }

    /**
     * Turns each row's B type and id into a key, for findRelatedObjectsFiltered.
     */
    private class RelatedObjectMapper extends CursorReader.ListReader<ObjectKey> {
        protected RelatedObjectMapper() {
            super(OrmTable.INSTANCE);
        }

        @Override
        public ObjectKey readItem(@NonNull Map<ColumnDef, Integer> columnMap, @NonNull Cursor cursor) {
            // Both B columns must be present in the cursor, or unboxing the missing index throws.
            return new ObjectKey.DefaultObjectKey(cursor.getString(columnMap.get(OrmTable.INSTANCE.objBTypeColumn)), cursor.getLong(columnMap.get(OrmTable.INSTANCE.objBId)));
        }
    }

}
