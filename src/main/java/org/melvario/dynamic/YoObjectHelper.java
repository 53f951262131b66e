/*
 * Stores, loads, queries, counts and deletes dynamic objects in a class database, and manages
 * their addon objects. Table lookups go through getSchema. getSchema fetches the class table
 * manager once and, when the class manager's level is 3 or higher, also fetches the addon table
 * manager. getAddonStore returns null below that level or when the addon table is missing, and
 * callers then skip addon work or return a failure or an empty result. Writes that touch several
 * tables run inside a transaction that is ended in finally and marked successful only after every
 * step has passed. Loads build SQL selects and turn the rows into objects with
 * DynamicObjectQuery's reader.
 */
package org.melvario.dynamic;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.DatabaseException;
import org.melvario.db.ObjectDao;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.db.TableManager;
import org.melvario.db.SqlUtils;
import org.melvario.db.TableDefinition;
import org.melvario.a.query.Condition;
import org.melvario.a.query.Operator;
import org.melvario.a.query.SelectBase;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.AttributeMeta;
import org.melvario.model.DynamicObject;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.ObjectKey;
import org.melvario.model.MutableObject;
import org.melvario.model.TypedItem;
import org.melvario.model.ValueType;
import org.melvario.model.YoClass;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.mvc.Named;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeUtil;

public class YoObjectHelper implements Named {
	private final
	@NonNull
	ClassDatabase<?, ?> database;
	/**
	 * Set only inside getSchema; it stays null at level 2 or below, or when fetching the addon
	 * table throws.
	 */
	private
	@Nullable
	AddonTableManager addons;

	public YoObjectHelper(@NonNull ClassDatabase<?, ?> database) {
		this.database = database;
	}

	public DynamicTable findTable(@NonNull String dynamicClass) {
		// Looks up the schema entry under the given key and returns null when the class has no
		// entry.
		ClassTableManager.ClassEntry entry = getSchema().entries.get(dynamicClass);
		return (entry == null) ? null : entry.info;
	}

	public boolean saveObject(@NonNull DynamicObject yo) {
		YoClass yoClass = yo.getObject().getEntity();
		DynamicTable table = findTable(yoClass.getType());
		// This runs before the transaction starts, so a missing column throws DatabaseException
		// straight to the caller instead of returning false.
		Map<ColumnDef, AttributeDefinition> cols = DynamicObjectQuery.mapAttributeColumns(yoClass, table);
		List<DynamicObject> children = new ArrayList<>();

		Map<ColumnDef, Object> values = new HashMap<>();
		// Iterates the table's columns, so only columns mapped to an attribute are written; base
		// columns with no attribute are skipped.
		for (ColumnDef col : table.getColumns()) {
			AttributeDefinition attribute = cols.get(col);
			if (attribute == null) {
				// column without a mapped attribute, ignore
				continue;
			}
			values.put(col, yo.getAttribute(attribute));
			// Referenced objects are collected here and linked in the relation table after the
			// insert succeeds.
			DynamicObject childYo = yo.findReference(database, attribute);
			if (childYo != null) {
				children.add(childYo);
			}
		}
		database.startTransaction();
		try {
			// saveAddons rejects an object that still has DEFAULT_ID, so the row insert comes
			// before the addons; if the insert reports no rows, the method returns false and the
			// transaction is ended without success.
			if (new ObjectDao().insert(database, table, yo, values) <= 0) {
				return false;
			}
			// A failed addon save is thrown so that control reaches the catch and the row insert
			// is not committed.
			if (!saveAddons(yo)) {
				throw new DatabaseException("save addon-object failed, object=" + yo, null);
			}
			ObjectRelationTableManager relations = database.getTable(ObjectRelationTableManager.class);
			for (DynamicObject childYo : children) {
				// One relation row per referenced object, from this object's key to the child's
				// key.
				relations.insertRelation(yo.getKey(), childYo.getKey(), null);
			}
			database.markTransactionSuccessful();
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			database.endTransaction();
		}
	}

	public boolean saveAddons(@NonNull DynamicObject yo) {
		// An object with DEFAULT_ID has no row to attach addons to, so it is refused before any
		// transaction opens.
		if (TypedItem.DEFAULT_ID == yo.getObject().getId()) {
			LogUtil.error(getName(), "object not assign id, cannot save its addon", null);
			return false;
		}
		AddonTableManager addonDao = getAddonStore();
		if (addonDao == null) {
			return false;
		}
		database.startTransaction();
		try {
			// The first addon that fails to save aborts the rest and rolls back those already
			// saved; an object with no addons returns true.
			for (Map.Entry<String, AddonObject> entry : yo.getAddonObjects().entrySet()) {
				if (!addonDao.saveAddonObject(yo, entry.getValue())) {
					throw new DatabaseException("save addon-object failed, object=" + yo, null);
				}
			}
			database.markTransactionSuccessful();
		} catch (Exception ex) {
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	/**
	 * Saves a single addon in its own transaction, and logs the failure before returning false.
	 */
	public boolean saveAddon(@NonNull DynamicObject yo, @NonNull AddonObject addon) {
		if (TypedItem.DEFAULT_ID == yo.getObject().getId()) {
			LogUtil.error(getName(), "object not assign id, cannot save its addon", null);
			return false;
		}
		AddonTableManager addonDao = getAddonStore();
		if (addonDao == null) {
			return false;
		}
		database.startTransaction();
		try {
			if (!addonDao.saveAddonObject(yo, addon)) {
				throw new DatabaseException("save addon-object failed, object=" + yo, null);
			}
			database.markTransactionSuccessful();
		} catch (Exception ex) {
			LogUtil.error(getName(), "save addon-object failed, object=" + yo + ", addon=" + addon, ex);
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	public boolean removeAddon(@NonNull DynamicObject yo, @NonNull String addonCode) {
		database.startTransaction();
		try {
			// A missing addon store counts as success, since there is nothing to remove; finally
			// still ends the transaction that was opened.
			AddonTableManager addonDao = getAddonStore();
			if (addonDao == null) {
				return true;
			}
			if (!addonDao.deleteAddonObject(yo, addonCode)) {
				throw new DatabaseException("remove addon-object failed, object=" + yo
						+ ", addon=" + addonCode, null);
			}
			database.markTransactionSuccessful();
		} catch (Exception ex) {
			LogUtil.error(getName(), "remove addon failed, object="
					+ yo.getObject().getType() + ", addon=" + addonCode, ex);
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	/**
	 * 删除动态对象及其关联关系；<br/>
	 *
	 * @param yo dynamic object
	 * @return success or not
	 */
	public boolean deleteObject(@NonNull DynamicObject yo) {
		final YoClass yoClass = yo.getObject().getEntity();
		// The schema entry is looked up by class code; an unknown class returns false before
		// anything is touched.
		final ClassTableManager.ClassEntry entry = getSchema().entries.get(yoClass.getCode());
		if (entry == null) {
			return false;
		}
		final DynamicTable table = entry.info;
		final ClassDatabase<?, ?> classDb = getSchema().getClassDatabase();
		final ObjectRelationTableManager relations = classDb.getTable(ObjectRelationTableManager.class);
		final AddonTableManager addonDao = getAddonStore();

		// referenced objects which have no relation except the one with this object
		List<ObjectDescriptor> reveres = new ArrayList<>();
		for (AttributeDefinition attribute : yoClass.getAttributes()) {
			if (ValueType.REFERENCE != attribute.getValueType()) {
				continue;
			}
			// Attribute values that cannot be parsed as a descriptor, or that point to an object
			// that no longer exists, are skipped.
			ObjectDescriptor reference = ObjectDescriptor.ObjectDescriptors.parse(yo.getAttribute(attribute));
			if (reference == null) {
				continue;
			}
			MutableObject.MutableObjectHolder ref = classDb.find(reference);
			if (ref == null) {
				continue;
			}
			List<ObjectKey> allKeys = relations.findRelatedObjectsByRef(ref);
			boolean isRelation = false;
			// Relations that point back to this object are ignored, and any other relation keeps
			// the reference. For example, a reference whose keys are this object and one other is
			// kept, while one whose only key is this object is collected.
			for (ObjectKey key : allKeys) {
				if (ObjectUtils.equalsLoosely(yoClass.getCode(), key.getType())
						&& ObjectUtils.equalsLoosely(yo.getObject().getId(), key.getId())) {
					continue;
				}
				isRelation = true;
				break;
			}
			if (!isRelation) {
				reveres.add(ref.getObject());
			}
		}
		classDb.startTransaction();
		try {
			// 删除该类对象与其他对象的关联关系
			if (relations.deleteObjectRelations(yoClass.getCode(), yo.getObject().getId()) < 0) {
				return false;
			}
			// 删除(其他所有对象)与该类对象的关联关系
			if (relations.deleteRelationsByKey(yoClass.getCode(), yo.getObject().getId()) < 0) {
				return false;
			}
			// Without an addon store, addon rows are not deleted, but the row and relations still
			// are.
			if (addonDao != null) {
				for (BaseAddon addon : yoClass.getAddons()) {
					if (!addonDao.deleteAddonObject(yo, addon.getCode())) {
						throw new DatabaseException("remove addon-yo failed, yo=" + yo
								+ ", addon=" + addon.getCode(), null);
					}
				}
			}
			// delete row from table
			if (new ObjectDao().delete(classDb, table, yo) < 0) {
				return false;
			}
			// Each collected descriptor is passed to classDb.apply only after the row is gone, and
			// any false result rolls everything back.
			for (ObjectDescriptor ref : reveres) {
				if (!classDb.apply(ref)) {
					return false;
				}
			}
			classDb.markTransactionSuccessful();
		} catch (Exception ex) {
			return false;
		} finally {
			classDb.endTransaction();
		}
		return true;
	}

	/**
	 * Returns objects of the class that have an addon of the filter's type, optionally narrowed by
	 * comparisons on that addon's columns. An unknown class or a missing addon store gives an
	 * empty list.
	 */
	public List<DynamicObject> queryObjects(@NonNull YoClass clazz, @NonNull BaseAddon addonFilter,
                                            @NonNull AttributeFilter... filters) {
		final String yoClass = clazz.getType();
		final DynamicObjectQuery objectQuery = getSchema().getTable(yoClass);
		final DynamicTable table = (objectQuery == null ? null : objectQuery.getTable());
		if (table == null) {
			return new ArrayList<>();
		}
		final AddonTableManager addonDao = getAddonStore();
		if (addonDao == null) {
			return new ArrayList<>();
		}
		// Addon tables are keyed by addon type; the join pairs each class row's id with the addon
		// row's host id, limited to this class's host type.
		final AddonObjectTable addonTable = addonDao.entries.get(addonFilter.getType()).table;
		SelectBase.SelectQuery query = new SelectBase.SelectQuery().appendColumn(table)
				.join(table, DynamicTable.ID_COLUMN, addonTable, AddonObjectTable.HOST_ID)
				.whereEquals(addonTable, AddonObjectTable.HOST_TYPE, yoClass);
		for (AttributeFilter filter : filters) {
			ColumnDef col = addonTable.getColumn(filter.name);
			// A filter naming a column the addon table lacks makes the whole query return empty
			// rather than ignoring that filter.
			if (col == null) {
				LogUtil.warn(getName(), "column for attribute not found, attr="
						+ filter.name, null);
				return new ArrayList<>();
			}
			query.whereCompare(addonTable, col, filter.operator, filter.value);
		}
		return new TableManager.Querier().select(
				database, query,
				new DynamicObjectQuery.DynamicObjectReader(database, clazz, table));
	}

	/**
	 * Lists the distinct host types stored in the addon's table, which are the types of the
	 * classes that have this addon.
	 */
	public List<String> queryDistinctValues(@NonNull BaseAddon addon) {
		List<String> values = new ArrayList<>();
		AddonTableManager addonDao = getAddonStore();
		if (addonDao == null) {
			return values;
		}
		final AddonObjectTable addonTable = addonDao.entries.get(addon.getType()).table;
		Cursor cursor = null;
		try {
			String sql = "SELECT DISTINCT " + AddonObjectTable.HOST_TYPE.name
					+ " FROM " + addonTable.tableName;
			cursor = database.rawQuery(sql, (String[]) null);
			while (cursor.moveToNext()) {
				values.add(cursor.getString(0));
			}
		} finally {
			// The cursor is closed even when reading throws; the exception itself still reaches
			// the caller.
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return values;
	}

	public DynamicObject loadObject(@NonNull ObjectKey key) {
		// A key carries no sequence, so the lookup is by row id only.
		return loadObjectById(key.getType(), key.getId());
	}

	public DynamicObject loadObject(@NonNull ObjectDescriptor obj) {
		// A descriptor supplies both values, and its sequence wins when it is set.
		return loadObjectByColumn(obj.getType(), obj.getSequence(), obj.getId());
	}

	public DynamicObjectQuery getQuery(@NonNull String type) {
		return getSchema().getTable(type);
	}

	public DynamicObject loadObjectByColumn(@NonNull final String type,
			final long sequence, final long id) {
		// Both the class definition and its query must exist; otherwise a warning is logged and
		// null is returned.
		final YoClass yoClass = database.getClassManager().findClass(type);
		final DynamicObjectQuery dao = getQuery(type);
		if ((yoClass == null) || (dao == null)) {
			LogUtil.warn(getName(), "cannot find dynamic class: " + type, null);
			return null;
		}
		final DynamicTable table = dao.getTable();
		SelectBase.TableSelect select = new SelectBase.TableSelect(table);
		// A sequence other than DEFAULT_ID selects by object gid, otherwise the row id is used;
		// for example, sequence DEFAULT_ID and id 42 select the row whose id is 42.
		if (TypedItem.DEFAULT_ID != sequence) {
			select.whereEquals(BaseObjectTable.objGid, sequence);
		} else {
			select.whereEquals(BaseObjectTable.ID_COLUMN, id);
		}
		// At most one row is read, so duplicate matches return only the first one the database
		// yields.
		select.setOffset(0).setLimit(1);
		String sql = select.sql();
		Cursor cursor = null;
		try {
			cursor = getSchema().getClassDatabase().rawQuery(sql, (String[]) null);
			if (cursor.getCount() > 0) {
				return new DynamicObjectQuery.DynamicObjectReader(database, yoClass, table)
						.fill(cursor).getResult().get(0);
			} else {
				return null;
			}
		} catch (Exception ex) {
			String msg = "query dynamic class data failed: " + sql;
			LogUtil.warn(getName(), msg, ex);
			throw new DatabaseException(msg, ex);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public DynamicObject loadObjectById(@NonNull String clazz, long id) {
		return loadObjectByColumn(clazz, TypedItem.DEFAULT_ID, id);
	}

	@NonNull
	public List<DynamicObject> queryAll(@NonNull String yoClass) {
		// An unknown class or table gives an empty list, while query errors are logged and
		// rethrown.
		final YoClass cls = database.getClassManager().findClass(yoClass);
		DynamicObjectQuery dao = getSchema().getTable(yoClass);
		if ((cls == null) || (dao == null)) {
			return new ArrayList<>();
		}
		DynamicTable table = dao.getTable();
		SelectBase.TableSelect select = new SelectBase.TableSelect(table);
		select.orderBy(BaseObjectTable.modifyTime, true);
		try {
			return new TableManager.Querier().select(
					database, select,
					new DynamicObjectQuery.DynamicObjectReader(database, cls, table));
		} catch (Exception ex) {
			LogUtil.warn(getName(), "query dynamic class data failed", ex);
			throw new DatabaseException("query dynamic class data failed", ex);
		}
	}

	@Nullable
	public AddonObject getAddon(String type, String yoClass, long id) {
		// Returns null when no addon store exists, or when the store has no addon of that type for
		// this host.
		return (getAddonStore() == null) ? null : getAddonStore().findAddonObject(type, yoClass, id);
	}

	/**
	 * @param yo      dynamic object
	 * @param attr    attribute will be updated
	 * @param strVal  new attribute value, string format
	 * @return true=success; otherwise=failed;
	 */
	public boolean setAttribute(DynamicObject yo, @NonNull AttributeMeta attr, @NonNull String strVal) {
		// Attributes bound without an addon attribute are written directly to the class row; all
		// others are written into the matching addon object.
		ClassTableManager.ClassEntry classEntry = getSchema().entries.get(yo.getObject().getEntity().getCode());
		if (classEntry == null) {
			return false;
		}
		YoClass.AttrBinding attrBind = classEntry.clazz.findBinding(attr);
		if (attrBind == null) {
			return false;
		}
		if (attrBind.getAddonAttr() == null) {
			ClassDatabase<?, ?> db = this.getSchema().getClassDatabase();
			ColumnDef col = classEntry.info.getColumn(attr.getCode());
			if (col == null) {
				LogUtil.error(getName(), "cannot find column for basic attribute: " + attr.getCode(), null);
				return false;
			}
			ContentValues cv = new ContentValues();
			cv.put(col.name, strVal);
			// Besides the value, the update resets the object gid to DEFAULT_ID and stamps the
			// modify time, matching the row by its id.
			cv.put(BaseObjectTable.objGid.name, TypedItem.DEFAULT_ID);
			cv.put(BaseObjectTable.modifyTime.name, TimeUtil.now());
			String where = TableDefinition.ID_COLUMN.name + "=?";
			String whereVal[] = {String.valueOf(yo.getObject().getId())};
			int rows = db.update(SqlUtils.resolveTableName(db, classEntry.info), cv, where, whereVal);
			// Success means at least one row changed, so an object whose row is gone returns
			// false.
			return rows > 0;
		} else {
			BaseAddon addon = attrBind.getAddonAttr().getAddon();
			AddonObject addonObject = yo.getAddonObject(addon.getCode());
			// When the object has no addon of that code yet, a new one is created and then saved
			// with only this value set.
			if (addonObject == null) {
				addonObject = new AddonObject(addon);
			}
			addonObject.setValue(attrBind.getAddonAttr().getAttribute().getCode(), strVal);
			return saveAddon(yo, addonObject);
		}
	}

	public boolean updateAttribute(@NonNull AttributeMeta attr, @NonNull String strVal) {
		// The class is found through the attribute's own class code, and the column through the
		// attribute code.
		ClassTableManager.ClassEntry classEntry = getSchema().entries.get(attr.getClazzCode());
		if (classEntry == null) {
			return false;
		}
		TableManager.Exists helper = classEntry.table.getExists();
		ColumnDef col = classEntry.info.getColumn(attr.getCode());
		return helper.update(col, strVal);
	}

	/**
	 * @param target object who owns the attribute
	 * @param attr   attribute whose value will be changed
	 * @param strVal new string value
	 * @return whether successful
	 */
	public boolean updateAttributeByRef(@NonNull DynamicObject target, @NonNull AttributeMeta attr,
			@NonNull String strVal) {
		final String yoClass = attr.getClazzCode();
		final ClassTableManager.ClassEntry classEntry = getSchema().entries.get(yoClass);
		if (classEntry == null) {
			return false;
		}
		// find real attribute of the object and its column
		AttributeMeta realAttr = target.getObject().getEntity().resolveAttribute(attr);
		ColumnDef col = classEntry.info.getColumn(realAttr.getCode());
		// match by class
		Condition where = new Condition(AddonObjectTable.HOST_TYPE, yoClass);
		// the value should be equals to
		Condition eq = new Condition(col, strVal);
		// Applies an update on the class table through its Exists helper, using the host-type
		// condition and the column-value condition built above.
		return classEntry.table.getExists().update(where, eq);
	}

	/**
	 * 对象总数量
	 *
	 * @param clazz dynamic class data
	 * @return 数量
	 */
	@Nullable
	public Integer countObjects(YoClass clazz) {
		// Returns null for an unknown class, so that it can be told apart from a count of zero.
		final ClassTableManager.ClassEntry entry = getSchema().entries.get(clazz.getCode());
		if (entry == null) {
			return null;
		}
		return new TableManager.Querier().count(database, entry.info);
	}

	/**
	 * 根据条件统计对象数量
	 *
	 * @param clazz      class
	 * @param addonAttrs addon filters; when empty, all objects of the class are counted
	 * @return 数量
	 */
	public Integer countFiltered(@NonNull YoClass clazz, @NonNull List<BaseAddon> addonAttrs) {
		if (addonAttrs.isEmpty()) {
			return countObjects(clazz);
		}
		final ClassTableManager.ClassEntry entry = getSchema().entries.get(clazz.getCode());
		if (entry == null) {
			return null;
		}
		final AddonTableManager addonDao = getAddonStore();
		if (addonDao == null) {
			return null;
		}
		// 当前只按照第一个过滤条件进行查询
		BaseAddon addon = addonAttrs.get(0);
		// Returns null when the store has no table for the first addon's type.
		AddonTableManager.AddonEntry addonEntry = addonDao.entries.get(addon.getType());
		if (addonEntry == null) {
			return null;
		}
		// Counts rows in that addon's table whose host type is this class's type.
		return new TableManager.Querier().count(database, addonEntry.table,
				new Condition(AddonObjectTable.HOST_TYPE, clazz.getType()));
	}

	@Override
	@NonNull
	public String getName() {
		return "YoObjectHelper";
	}

	@NonNull
	protected final ClassTableManager getSchema() {
		// Both managers are fetched at most once, because after the first call schema is set and
		// the level is not checked again.
		if (schema == null) {
			schema = database.getTable(ClassTableManager.class);
			if (database.getClassManager().getLevel() >= 3) {
				// avoid throw ex when not found addon table
				AddonTableManager addonStoreTmp = null;
				// A missing addon table throws DatabaseException; it is swallowed so that the
				// helper keeps working without addons.
				try {
					addonStoreTmp = database.getTable(AddonTableManager.class);
				} catch (DatabaseException ignore) {
				}
				addons = addonStoreTmp;
			}
		}
		return schema;
	}

	private ClassTableManager schema;

	@Nullable
	public AddonTableManager getAddonStore() {
		// getSchema must run first, because it is the only place that fills addons.
		getSchema();
		return addons;
	}

	/**
	 * A single comparison used by queryObjects: name is matched against the addon table's column
	 * names, and value is compared using operator.
	 */
	public static class AttributeFilter {
		final
		@NonNull
		String name;
		final
		@NonNull
		Operator operator;
		final
		@Nullable
		Object value;

		public AttributeFilter(@NonNull AttributeMeta attribute, @NonNull Operator operator,
				@Nullable Object value) {
			this(attribute.getCode(), operator, value);
		}

		/**
		 * Same as the constructor above with the last two arguments swapped; both store the
		 * attribute's code as the name.
		 */
		public AttributeFilter(@NonNull AttributeMeta attribute, @Nullable Object value,
				@NonNull Operator operator) {
			this(attribute.getCode(), operator, value);
		}

		public AttributeFilter(@NonNull String name, @NonNull Operator operator, @Nullable Object value) {
			this.name = name;
			this.operator = operator;
			this.value = value;
		}
	}

}
