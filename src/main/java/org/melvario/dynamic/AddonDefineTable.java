/*
 * Declares the addon_define table, one row per addon with its code, name, optional flag and
 * description. AddonTableManager reads and writes it through the shared INSTANCE.
 */
package org.melvario.dynamic;

import org.melvario.db.ColumnType;
import org.melvario.model.ObjectType;

public class AddonDefineTable extends CreateTableStatement {

    public static final ColumnDef addonCode = new ColumnDef(3, "addon_code", ColumnType.STRING);
    public static final ColumnDef addonName = new ColumnDef(3, "addon_name", ColumnType.STRING);
    public static final ColumnDef isOptional = new ColumnDef(3, "is_optional", ColumnType.BOOLEAN);
    public static final ColumnDef addonDesc = new ColumnDef(3, "addon_desc", ColumnType.STRING);

    public static final AddonDefineTable INSTANCE = new AddonDefineTable();

    AddonDefineTable() {
        super("addon_define", ObjectType.DYNAMIC_CLASS);
        addColumn(addonCode);
        addColumn(addonName);
        addColumn(isOptional);
        addColumn(addonDesc);
        // The two unique keys are separate, so an addon is rejected if either its code or its name
        // is already taken.
        addUniqueKey(addonCode);
        addUniqueKey(addonName);
    }
}
