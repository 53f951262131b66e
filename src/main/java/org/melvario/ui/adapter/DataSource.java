/*
 * Gives view holders items by index and a nullable controller from their adapter.
 */
package org.melvario.ui.adapter;

import android.support.annotation.Nullable;

public interface DataSource<V> {
	
	<D> D getItem(int index);
	
	@Nullable
	V getController();
	
}
