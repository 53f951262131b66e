/*
 * Picks SQLite table names for classes, addons and attributes, and rebuilds a dynamic table in a
 * new shape while keeping its data. When the database is a ClassDatabase whose class manager level
 * is 4 or more, names come from numeric ids zero-padded to four digits; otherwise they come from
 * codes turned into safe identifiers. migrateTable renames the old table, creates the new one,
 * copies the matching columns with one INSERT ... SELECT and drops the old copy.
 */
package org.melvario.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.dynamic.ClassDatabase;
import org.melvario.dynamic.DynamicTable;
import org.melvario.a.query.InsertQuery;
import org.melvario.a.query.SelectBase;
import org.melvario.model.AbstractDefine;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.AttributeMeta;
import org.melvario.model.ObjectKey;
import org.melvario.model.YoClass;
import org.melvario.addon.BaseAddon;
import org.melvario.addon.DefinedAddon;

import java.util.Locale;

public class TableNames {

    @Deprecated
    private static String objTableName(@NonNull YoClass yoClass) {
        return SqlUtils.toSafeIdentifier("obj_" + yoClass.getCode());
    }

    public static String objTableName(@Nullable DatabaseManager database, @NonNull YoClass yoClass) {
        // Example: at level 4 a class with id 7 gets "obj_0007", and Locale.US keeps the digits
        // ASCII; a null database fails isInstance and gets the code-based name.
        if (ClassDatabase.class.isInstance(database) && ((ClassDatabase) database).getClassManager().getLevel() >= 4) {
            return String.format(Locale.US, "obj_%04d", yoClass.getId());
        }
        return objTableName(yoClass);
    }

    @Deprecated
    public static String addonTableName(@NonNull BaseAddon addon) {
        return SqlUtils.toSafeIdentifier("addon_obj_" + addon.getCode());
    }

    public static String addonTableName(@Nullable DatabaseManager database, @NonNull BaseAddon addon) {
        if (ClassDatabase.class.isInstance(database) && DefinedAddon.class.isInstance(addon)
                && ((ClassDatabase) database).getClassManager().getLevel() >= 4) {
            // A numbered name needs an assigned id, so an addon whose id is not above ZERO_ID is
            // rejected rather than named from it.
            if (addon.getId() <= ObjectKey.ZERO_ID) {
                throw new IllegalStateException("addon is not init, cannot assign table name: " + addon.getCode());
            }
            return String.format(Locale.US, "addon_obj_%04d", addon.getId());
        }
        return addonTableName(addon);
    }

    @Deprecated
    public static String attrTableName(@NonNull AttributeMeta meta) {
        return SqlUtils.toSafeIdentifier(meta.getCode() + "_attr");
    }

    public static String attrTableName(DatabaseManager database, @NonNull AbstractDefine define, AttributeDefinition def) {
        if (ClassDatabase.class.isInstance(database)
                && (YoClass.class.isInstance(define) || DefinedAddon.class.isInstance(define))
                && (((ClassDatabase) database).getClassManager().getLevel() >= 4)) {
            // The number comes from the attribute definition's identify plug view, not from the
            // owning class or addon.
            return String.format(Locale.US, "attr_%04d", def.getIdentifyPlugView().getId());
        }
        // Below level 4, or when define is neither a YoClass nor a DefinedAddon, the name is the
        // attribute code followed by "_attr".
        return attrTableName(def);
    }

    public static void migrateTable(@NonNull DatabaseManager database,
                                    @NonNull DynamicTable from,
                                    @NonNull DynamicTable to) {
        // rename old table
        String oldTableName = from.tableName + "_old";
        // Renaming first moves the data aside, so if the new table uses the same name, the create
        // that follows does not clash with it.
        database.execSql(String.format("ALTER TABLE %1$s RENAME TO %2$s", from.tableName, oldTableName));
        // create new table
        database.execSql(to.createTableSql(database));
        // insert into new table
        SelectBase.TableSelect oldSelect = new SelectBase.TableSelect(oldTableName);
        InsertQuery insert = new InsertQuery().setTable(to);
        // Each new column is matched to an old one first by name, then through the new table's
        // attribute whose code names an old column; columns with no match are left out of both
        // column lists, and SQLite fills them as it does any omitted column.
        for (ColumnDef column : to.getColumns()) {
            ColumnDef oColumn = from.findColumn(column.name);
            if (oColumn == null) {
                AttributeMeta attribute = to.getAttribute(column.name);
                if (attribute != null) {
                    oColumn = from.getColumn(attribute.getCode());
                    if (oColumn == null) continue;
                } else continue;
            }
            // Adding to both lists in the same step keeps the SELECT columns aligned by position
            // with the INSERT columns.
            oldSelect.addColumns(oColumn);
            insert.addColumn(column);
        }
        insert.setValues(oldSelect);
        database.execSql(insert.build(database));
        // drop old table
        database.execSql("DROP TABLE " + oldTableName);
    }

}
