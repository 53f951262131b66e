/*
 * Describes the table behind one dynamic class. Columns are added one attribute at a time, and
 * each addition also updates three lookup maps: attribute code to column, column name to
 * attribute, and attribute code to attribute.
 */
package org.melvario.dynamic;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.model.AbstractDefine;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.AttributeMeta;
import org.melvario.model.TypeDescriptor;

/** mapping table definition: dynamic-class => table */
public class DynamicTable extends BaseObjectTable {

	/**
	 * Type number given at construction; it is public and never changed.
	 */
	public final int type;
	private final Map<String, AttributeMeta> attributesByName = new HashMap<>();
	private final Map<String, ColumnDef> columnsByName = new HashMap<>();
	private final Map<String, AttributeMeta> attributesByColumn = new HashMap<>();

	protected DynamicTable(int type, @NonNull String tableName, @NonNull TypeDescriptor descriptor) {
		super(tableName, descriptor);
		this.type = type;
	}

	public DynamicTable addAttribute(@NonNull ClassDatabase database, @NonNull AbstractDefine define,
                                     @NonNull AttributeDefinition attribute) {
		// Uses the dynamic package's ColumnDef factory, which is a different class from the
		// imported ColumnDef and so must be written with its full name.
		org.melvario.dynamic.ColumnDef column = org.melvario.dynamic.ColumnDef.create(database, define, attribute);
		super.addColumn(column);
		// 映射属性和列的关系
		columnsByName.put(attribute.getCode(), column);
		attributesByColumn.put(column.getName(), attribute);
		attributesByName.put(attribute.getCode(), attribute);
		// Returns this so that several attributes can be added in one chained call.
		return this;
	}

	public ColumnDef getColumn(@Nullable String columnName) {
		if (columnName == null) {
			return null;
		}
		// The argument is matched against attribute codes, because addAttribute keys this map by
		// code; a null argument returns null.
		return columnsByName.get(columnName);
	}

	public AttributeMeta getAttribute(@NonNull String columnName) {
		// Keyed by the generated column's name, not by attribute code.
		return attributesByColumn.get(columnName);
	}

	/** name of the table */
	@NonNull
	public String getName() {
		return tableName;
	}

}
