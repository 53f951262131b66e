/*
 * Column definition that adds the ClassManager's schema level to the base column, plus a factory
 * that derives the column's name, kind, nullability and default value from an attribute
 * definition.
 */
package org.melvario.dynamic;

import android.support.annotation.NonNull;

import org.melvario.db.ColumnType;
import org.melvario.db.TableNames;
import org.melvario.model.AbstractDefine;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ValueType;

/**
 * column define
 *
 */
public class ColumnDef extends org.melvario.db.ColumnDef {

    /**
     * The schema level in force when the column was created; it does not follow later level
     * changes.
     */
    public final int level;

    public ColumnDef(int level, String name, ColumnType type) {
        // Short form: not nullable, empty default, no extra clause.
        this(level, name, type, false, "", null);
    }

    public ColumnDef(int level, String name, ColumnType type, boolean nullable, String defaultValue,
                     String extra) {
        super(name, type, nullable, defaultValue, extra);

        this.level = level;
    }

    public static ColumnDef create(@NonNull ClassDatabase db,
                                   @NonNull AbstractDefine clazz,
                                   @NonNull AttributeDefinition define) {
        int level = db.getClassManager().getLevel();
        // The name comes from TableNames.attrTableName and the kind from ValueType.toKind; no
        // extra clause is set.
        return new ColumnDef(level,
                TableNames.attrTableName(db, clazz, define), ValueType.toKind(define.getValueType()),
                define.isAllowNull(), define.getDefaultValue(),
                null);
    }

    @NonNull
    public String getName() {
        return name;
    }
}
