package org.melvario.model;

import org.melvario.db.schema.AuthorGid;
import org.melvario.db.schema.IdColumn;
import org.melvario.db.schema.ObjGid;
import org.melvario.util.Certainty;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the three fixed "Id" attribute definitions; the private constructor keeps other classes
 * from creating instances.
 */
public class PropertyRegistry {

    /**
     * The three definitions differ only in column name and in the second boolean, which only
     * idShadow sets to true.
     */
    public static final AttributeDefinition idPrimary = new AttributeDefinition("Id",
                AuthorGid.NAME, AuthorGid.NAME, Certainty.UNCERTERN, DataType.INT, null,
                false, false, String.valueOf(TypedItem.DEFAULT_LONG), null, null, null, null, 0);
    public static final AttributeDefinition idShadow = new AttributeDefinition("Id",
                IdColumn.NAME, IdColumn.NAME, Certainty.UNCERTERN, DataType.INT, null,
                false, true, String.valueOf(TypedItem.DEFAULT_LONG), null, null, null, null, 0);
    public static final AttributeDefinition idBackup = new AttributeDefinition("Id",
                ObjGid.NAME, ObjGid.NAME, Certainty.UNCERTERN, DataType.INT, null, false,
                false, String.valueOf(TypedItem.DEFAULT_LONG), null, null, null, null, 0);

    private PropertyRegistry() {
    }

    /**
     * Returns duplicates of the constants in the order primary, shadow, backup; Arrays.asList
     * gives a fixed-size list, so add and remove throw.
     */
    public static List<AttributeDefinition> getAll() {
        return Arrays.asList(idPrimary.duplicate(), idShadow.duplicate(), idBackup.duplicate());
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    /**
     * The class has no fields, so a new instance is a complete copy.
     */
    public PropertyRegistry copy() {
        PropertyRegistry clone = new PropertyRegistry();
        return clone;
    }

}
