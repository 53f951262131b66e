/*
 * Shows a section title row from the attr_title_item layout; onBind sets nothing itself and
 * returns false for every StringAttr.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

public class AttrTitleHolder extends AttrItemView<AttrItem.StringAttr> {
	protected AttrTitleHolder(@NonNull DataSource dataSource, @NonNull ViewGroup parent) {
		super(dataSource, parent, R.layout.attr_title_item);
	}

	@Override
	public boolean onBind(@NonNull AttrItem.StringAttr attr, @NonNull ModelHost host,
	                      @NonNull ModelView modelView) {
		return false;
	}
}
