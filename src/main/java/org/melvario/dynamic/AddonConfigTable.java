/*
 * Defines the addon_config table as one shared instance: an author id, a class code, an addon code
 * and a serialised config, with a unique key over the last three columns.
 */
package org.melvario.dynamic;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.db.TableDefinition;

/**
 * Addon配置表，不使用对象类型的机制，通过Class Code关联.
 */
public class AddonConfigTable extends TableDefinition
{
    //
    // const and static
    //

    public static final ColumnDef AUTHOR_GID = new ColumnDef("author_gid", ColumnType.ID);
    public static final ColumnDef CLAZZ_CODE = new ColumnDef("clazz_code", ColumnType.STRING);
    public static final ColumnDef ADDON_CODE = new ColumnDef("addon_code", ColumnType.STRING);
    public static final ColumnDef ADDON_CONFIG = new ColumnDef("addon_config", ColumnType.STRING);

    /**
     * Declared after the column constants because static fields initialise in textual order; if it
     * were moved above them, the constructor would add null columns.
     */
    public static final AddonConfigTable INSTANCE = new AddonConfigTable();

    //
    // constructor
    //

    /** constructor */
    private AddonConfigTable()
    {
        super("addon_config");
        this.addColumn(AUTHOR_GID);
        this.addColumn(CLAZZ_CODE);
        this.addColumn(ADDON_CODE);
        this.addColumn(ADDON_CONFIG);

        this.addUniqueKey(CLAZZ_CODE, ADDON_CODE, ADDON_CONFIG);
    }
}
