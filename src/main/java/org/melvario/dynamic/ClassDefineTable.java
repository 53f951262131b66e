/*
 * Declares the clazz_define table, one row per dynamic class with its code, name, description and
 * ability text.
 */
package org.melvario.dynamic;

import org.melvario.db.ColumnType;
import org.melvario.model.ObjectType;

public class ClassDefineTable extends CreateTableStatement {

    public static final ColumnDef clazzCode = new ColumnDef(2, "clazz_code", ColumnType.STRING);
    public static final ColumnDef clazzName = new ColumnDef(2, "clazz_name", ColumnType.STRING);
    public static final ColumnDef clazzDesc = new ColumnDef(2, "clazz_desc", ColumnType.STRING);
    public static final ColumnDef clazzAbility = new ColumnDef(2, "clazz_ability", ColumnType.STRING);

    public static final ClassDefineTable INSTANCE = new ClassDefineTable();

    ClassDefineTable() {
        super("clazz_define", ObjectType.DYNAMIC_CLASS);
        addColumn(clazzCode);
        addColumn(clazzName);
        addColumn(clazzDesc);
        addColumn(clazzAbility);
        // The keys are separate, so a class may share neither its code nor its name with another
        // class.
        addUniqueKey(clazzCode);
        addUniqueKey(clazzName);
    }
}
