package org.melvario.dynamic;

import android.support.annotation.NonNull;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.EditObjectHelper;
import org.melvario.db.SqliteHelper;
import org.melvario.model.MutableObject;

/**
 * Narrows the helper's SqliteHelper to ClassDatabase. getClassDatabase calls super.getSqliteHelper()
 * so it does not recurse into the override below.
 */
public abstract class DynamicQueryBase<TBL extends BaseObjectTable, D extends MutableObject.MutableObjectHolder>
		extends EditObjectHelper<TBL, D> {

	public DynamicQueryBase(@NonNull TBL table) {
		super(table);
	}

	@NonNull
	public ClassDatabase<?, ?> getClassDatabase() {
		return (ClassDatabase<?, ?>) super.getSqliteHelper();
	}

	@NonNull
	@Override
	public SqliteHelper getSqliteHelper() {
		return getClassDatabase();
	}

	@NonNull
	@Override
	public ClassDatabase<?, ?> getDatabase() {
		return getClassDatabase();
	}

}
