/*
 * Binds a dynamic class to its table for querying, and turns cursor rows into dynamic objects. The
 * two static helpers map a class's attributes to table columns in opposite directions, and both
 * throw DatabaseException as soon as an attribute has no column. The nested reader builds its
 * attribute-to-column map once, when it is constructed. For each row it reads the three base ids
 * and collects the attribute values into a snapshot. It gathers addon objects from position
 * columns in the row at class-manager level 2 or below, or from the addon store at level 3 and
 * above. It then asks the class to create the object.
 */
package org.melvario.dynamic;

import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader;
import org.melvario.db.DatabaseException;
import org.melvario.db.SqlUtils;
import org.melvario.db.TableNames;
import org.melvario.location.PositionAddon;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.DynamicObject;
import org.melvario.model.ObjectImpl;
import org.melvario.model.Synonyms;
import org.melvario.model.YoClass;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.util.KeyAliasMap;
import org.melvario.util.ObjectUtils;

public class DynamicObjectQuery extends DynamicQueryBase<DynamicTable, DynamicObject> {

	/**
	 * Class whose rows this query reads; every reader built by newReader uses it.
	 */
	private final YoClass dynamicClass;

	public DynamicObjectQuery(@NonNull ClassDatabase<?, ?> database,
                              @NonNull YoClass yoClass, @NonNull DynamicTable table) {
		super(table);
		this.accept(database);
		this.dynamicClass = yoClass;
	}

	@NonNull
	protected DynamicObjectReader newReader() {
		// The database comes back through getClassDatabase, so each reader uses the database this
		// query was given in its constructor.
		ClassDatabase<?, ?> d = getClassDatabase();
		return new DynamicObjectReader(d, dynamicClass, getTable());
	}

	@NonNull
	@Override
	protected CursorReader.ListReader getQuery() {
		// A new reader is built on every call, so its attribute map reflects the table's columns
		// at that moment.
		return newReader();
	}

	/** 获取对象的所有属性和列的映射 */
	@NonNull
	public static Map<ColumnDef, AttributeDefinition> mapAttributeColumns(@NonNull YoClass yoClass,
			@NonNull DynamicTable table) {
		// Identity attributes go in first and ordinary attributes second, so if both resolve to
		// the same column, the ordinary attribute replaces the identity one in this map.
		Map<ColumnDef, AttributeDefinition> cols = new HashMap<>();
		for (AttributeDefinition attribute : yoClass.getIdAttributes()) {
			// Identity attributes are resolved with findColumn, while ordinary attributes below
			// use getColumn, which only knows columns registered through
			// DynamicTable.addAttribute.
			ColumnDef col = table.findColumn(attribute.getCode());
			if (col == null) {
				throw new DatabaseException("cannot find class column for class attribute: "
						+ attribute.getName(), null);
			}
			cols.put(col, attribute);
		}
		for (AttributeDefinition attribute : yoClass.getAttributes()) {
			// getColumn matches on the attribute code and returns null for a code never
			// registered, which raises the exception below.
			ColumnDef col = table.getColumn(attribute.getCode());
			if (col == null) {
				throw new DatabaseException("cannot find extend column for dynamic attribute: "
						+ attribute.getName(), null);
			}
			cols.put(col, attribute);
		}
		return cols;
	}

	/** 获取对象的所有属性和列的映射 */
	@NonNull
	public static Map<AttributeDefinition, ColumnDef> mapColumnsByAttribute(@NonNull YoClass yoClass,
			@NonNull DynamicTable table) {
		// Same lookups as mapAttributeColumns but keyed by attribute; an attribute that appears in
		// both lists keeps the column found in the second loop.
		Map<AttributeDefinition, ColumnDef> cols = new HashMap<>();
		for (AttributeDefinition attribute : yoClass.getIdAttributes()) {
			ColumnDef col = table.findColumn(attribute.getCode());
			if (col == null) {
				throw new DatabaseException("cannot find class column for class attribute: "
						+ attribute.getName(), null);
			}
			cols.put(attribute, col);
		}
		for (AttributeDefinition attribute : yoClass.getAttributes()) {
			ColumnDef col = table.getColumn(attribute.getCode());
			if (col == null) {
				throw new DatabaseException("cannot find extend column for dynamic attribute: "
						+ attribute.getName(), null);
			}
			cols.put(attribute, col);
		}
		return cols;
	}

	/** reads dynamic objects from a cursor */
	public static class DynamicObjectReader extends CursorReader.ListReader<DynamicObject> {

		private final @NonNull ClassDatabase<?, ?> database;
		private final @NonNull YoClass dynamicClass;
		/** object attribute mapping table column */
		private final Map<AttributeDefinition, ColumnDef> columnsByAttribute;
		private final YoObjectHelper helper;

		public DynamicObjectReader(@NonNull ClassDatabase<?, ?> database,
                                   @NonNull YoClass yoClass,
                                   @NonNull DynamicTable table) {
			super(table);
			this.database = database;
			this.helper = database.getDefinitions();
			this.dynamicClass = yoClass;
			// Copied into a new map at construction, so columns added to the table later are not
			// seen by this reader.
			this.columnsByAttribute = mapColumnsByAttribute(yoClass, table);
		}

		@Override
		protected DynamicObject readItem(@NonNull Map map,
                                  @NonNull Cursor cursor) {
			// The untyped map is the column-to-cursor-index map that buildObject expects.
			return buildObject(map, cursor);
		}

		protected DynamicObject buildObject(
                @NonNull Map<ColumnDef, Integer> map,
                @NonNull Cursor cs) {

			// The index map must contain the author, object and id columns; the cursor values at
			// those indexes become the new object's identity.
			final long authorGid = cs.getLong(map.get(BaseObjectTable.authorGid));
			final long sequence = cs.getLong(map.get(BaseObjectTable.objGid));
			final long id = cs.getLong(map.get(BaseObjectTable.ID_COLUMN));

			// map db record into object
			final ObjectImpl<YoClass> object = new ObjectImpl<>(dynamicClass, authorGid, sequence, id);

			// May be null when the class has no addon with that name; the level-2 branch below
			// then adds no position addon.
			final PositionAddon posAddon = (PositionAddon) dynamicClass.findAddon("Position");

			KeyAliasMap<String> snapshot = new KeyAliasMap<>(false);
			// The class manager's level picks the storage layout: 2 or less keeps position in the
			// row, 3 or more keeps addons in a separate store.
			int version = database.getClassManager().getLevel();
			for (AttributeDefinition attribute : dynamicClass.getAttributes()) {
				// At level 2 or below, the three loc_ attributes are left out of the snapshot
				// because they are read further down into a position addon instead.
				if (version <= 2
						&& (ObjectUtils.equalsLoosely("loc_lon", attribute.getCode())
						|| ObjectUtils.equalsLoosely("loc_lat", attribute.getCode())
						|| ObjectUtils.equalsLoosely("loc_alt", attribute.getCode()))) {
					// position attribute
					continue;
				}
				ColumnDef col = this.columnsByAttribute.get(attribute);
				snapshot.put(new Synonyms(attribute.getCode(), attribute.getName()),
						SqlUtils.readColumnValue(col, cs));
			}

			List<AddonObject> addons = new ArrayList<>();
			if (version <= 2) {
				if (posAddon != null) {
					// Each position column name is derived from the addon's attribute with
					// TableNames.attrTableName and read as a string.
					final String prefix = TableNames.attrTableName(posAddon.getLongitudeAttr());
					String strVal = cs.getString(cs.getColumnIndex(prefix));
					final String prefix1 = TableNames.attrTableName(posAddon.getLatitudeAttr());
					String strVal1 = cs.getString(cs.getColumnIndex(prefix1));
					final String prefix2 = TableNames.attrTableName(posAddon.getAltitudeAttr());
					String strVal2 = cs.getString(cs.getColumnIndex(prefix2));
					AddonObject posObj = new AddonObject(posAddon);
					posObj.setValue("loc_lon", strVal);
					posObj.setValue("loc_lat", strVal1);
					posObj.setValue("loc_alt", strVal2);
					addons.add(posObj);
				}
			} else if (version >= 3) {
				// One store lookup per addon definition, keyed by addon type, class type and this
				// row's id; definitions with no stored addon are skipped.
				for (BaseAddon addonDef : dynamicClass.getAddons()) {
					AddonObject addon = helper.getAddon(
							addonDef.getType(), dynamicClass.getType(), id);
					if (addon != null) {
						addons.add(addon);
					}
				}
			}

			return dynamicClass.createSnapshot(object, snapshot, addons);
		}
	}

}
