/*
 * Exposes the non-null RecyclerView that a host component owns.
 */
package org.melvario.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

public interface RecyclerViewHost {
	
	@NonNull
	RecyclerView getRecyclerView();
	
}
