/*
 * Declares the attr_define table, with one row per attribute of a class or addon holding its
 * codes, name, value and logic types, flags, default, limits, format, unit and display order.
 */
package org.melvario.dynamic;

import org.melvario.db.ColumnType;
import org.melvario.model.ObjectType;

public class AttrDefineTable extends CreateTableStatement {

    public static final ColumnDef clazzCode = new ColumnDef(2, "clazz_code", ColumnType.STRING);
    public static final ColumnDef attrCode = new ColumnDef(2, "attr_code", ColumnType.STRING);
    public static final ColumnDef attrName = new ColumnDef(2, "attr_name", ColumnType.STRING);
    /**
     * The columns built with 3 (logic type, both flags, format, unit, show order) are read by
     * AttrTableManager only when the cursor reports them. Apart from show order, they are also
     * read only when the class manager's level is above 2.
     */
    public static final ColumnDef logicType = new ColumnDef(3, "logic_type", ColumnType.STRING);
    public static final ColumnDef valueType = new ColumnDef(2, "value_type", ColumnType.STRING);
    public static final ColumnDef allowNull = new ColumnDef(3, "allow_null", ColumnType.BOOLEAN, false, "0", null);
    public static final ColumnDef isUnique = new ColumnDef(3, "is_unique", ColumnType.BOOLEAN, false, "0", null);
    public static final ColumnDef defaultValue = new ColumnDef(2, "default_value", ColumnType.STRING);
    public static final ColumnDef valueLimit1 = new ColumnDef(2, "value_limit1", ColumnType.STRING, true, null, null);
    public static final ColumnDef valueLimit2 = new ColumnDef(2, "value_limit2", ColumnType.STRING, true, null, null);
    public static final ColumnDef valueFormat = new ColumnDef(3, "value_format", ColumnType.STRING, true, null, null);
    public static final ColumnDef valueUnit = new ColumnDef(3, "value_unit", ColumnType.STRING, true, null, null);
    public static final ColumnDef showOrder = new ColumnDef(3, "show_order", ColumnType.INT);

    /**
     * Singleton shared by AttrTableManager and its row mapper; the constructor is private.
     */
    public static final AttrDefineTable INSTANCE = new AttrDefineTable();

    private AttrDefineTable() {
        super("attr_define", ObjectType.DYNAMIC_ATTR);
        addColumn(clazzCode);
        addColumn(attrCode);
        addColumn(attrName);
        addColumn(logicType);
        addColumn(valueType);
        addColumn(allowNull);
        addColumn(isUnique);
        addColumn(defaultValue);
        addColumn(valueLimit1);
        addColumn(valueLimit2);
        addColumn(showOrder);
        addColumn(valueFormat);
        addColumn(valueUnit);

        // Within one class, attribute codes and attribute names must each be unique, while the
        // same code may appear under different classes.
        addUniqueKey(clazzCode, attrCode);
        addUniqueKey(clazzCode, attrName);
    }
}
