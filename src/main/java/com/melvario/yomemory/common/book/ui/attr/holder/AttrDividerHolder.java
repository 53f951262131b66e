/*
 * Shows a divider row from the attr_object_divider_item layout; binding sets nothing, so the row
 * looks the same for every StringAttr it receives.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

public class AttrDividerHolder extends AttrItemView<AttrItem.StringAttr> {
	protected AttrDividerHolder(@NonNull DataSource dataSource, @NonNull ViewGroup parent) {
		super(dataSource, parent, R.layout.attr_object_divider_item);
	}

	@Override
	public boolean onBind(@NonNull AttrItem.StringAttr attr, @NonNull ModelHost host,
	                      @NonNull ModelView modelView) {
		return false;
	}
}
