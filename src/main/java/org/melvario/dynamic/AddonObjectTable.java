/*
 * Defines a dynamic table for one addon's objects, built for a given schema version and addon
 * code, whose rows refer to a host object by type and id, with that pair declared as a unique key.
 */
package org.melvario.dynamic;

import org.melvario.db.ColumnType;
import org.melvario.model.ObjectType;

public class AddonObjectTable extends DynamicTable
{
    //
    // const and static
    //

    public static final ColumnDef HOST_TYPE = new ColumnDef(3, "host_type", ColumnType.STRING);
    public static final ColumnDef HOST_ID = new ColumnDef(3, "host_id", ColumnType.ID);

    //
    // constructor
    //

    /**
     * constructor
     */
    public AddonObjectTable(final int schemaVersion, final String addonCode)
    {
        super(schemaVersion, addonCode, ObjectType.DYNAMIC_ADDON);
        this.addColumn(HOST_TYPE);
        this.addColumn(HOST_ID);

        this.addUniqueKey(HOST_TYPE, HOST_ID);
    }
}
