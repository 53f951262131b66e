/*
 * Defines three fixed "Id" attribute definitions, each mapped to a different column: the author
 * gid column, the table's id column and the object gid column. All are integers whose default
 * value is the text of DEFAULT_ID, and only idShadow has the second boolean flag set. getAll hands
 * out copies so callers can change them without touching the shared constants.
 */
package org.melvario.model;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.TableDefinition;
import org.melvario.util.MimeType;

import java.util.Arrays;
import java.util.List;

public class PropertyRegistry {

    /**
     * Mapped to the author gid column for both of its column-name arguments.
     */
    public static final AttributeDefinition idPrimary = new AttributeDefinition("Id",
                BaseObjectTable.authorGid.name, BaseObjectTable.authorGid.name, MimeType.UNCERTERN, ValueType.INT, null,
                false, false, String.valueOf(TypedItem.DEFAULT_ID), null, null, null, null, 0);
    public static final AttributeDefinition idShadow = new AttributeDefinition("Id",
                TableDefinition.ID_COLUMN.name, TableDefinition.ID_COLUMN.name, MimeType.UNCERTERN, ValueType.INT, null,
                false, true, String.valueOf(TypedItem.DEFAULT_ID), null, null, null, null, 0);
    public static final AttributeDefinition idBackup = new AttributeDefinition("Id",
                BaseObjectTable.objGid.name, BaseObjectTable.objGid.name, MimeType.UNCERTERN, ValueType.INT, null, false,
                false, String.valueOf(TypedItem.DEFAULT_ID), null, null, null, null, 0);

    /**
     * Private, so outside the class instances come only from copy or clone.
     */
    private PropertyRegistry() {
    }

    public static List<AttributeDefinition> getAll() {
        // Arrays.asList gives a fixed-size list: elements can be replaced but add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(idPrimary.copy(), idShadow.copy(), idBackup.copy());
    }

    /**
     * The class holds no state, so clone and copy just return a new empty instance.
     */
    @Override
    public Object clone() {
        return this.copy();
    }

    public PropertyRegistry copy() {
        return new PropertyRegistry();
    }

}
