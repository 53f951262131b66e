/*
 * Pick model with Long keys for one book status. The status comes from the "status" query
 * parameter only when the base constructor leaves the model in NEED_LOAD, and otherwise it is
 * NORMAL. Each item string is parsed into a Long, and non-numeric items become null. The books for
 * the status are looked up in the install manager on each call.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.ui.pick.PickModel;

import org.melvario.mvc.Model;

import java.util.List;

public class BookStatusPicker extends PickModel<Long> {
	public static final String STATUS_PARAM = "status";
	private final BookStatusType statusType;

	BookStatusPicker(@Nullable Uri url) {
		super(url);
		if (Model.LoadState.NEED_LOAD != this.getStatus()) {
			this.statusType = BookStatusType.NORMAL;
		} else {
			final String paramStatus = url == null ? null : url.getQueryParameter(STATUS_PARAM);
			// For example, "status=DOWNLOAD" selects DOWNLOAD, while a missing or unknown value
			// falls back to NORMAL.
			this.statusType = BookStatusType.parseOrDefault(paramStatus, BookStatusType.NORMAL);
		}
	}

	@Nullable
	protected Long parseLongOrNull(@NonNull String item) {
		try {
			return Long.parseLong(item);
		} catch (NumberFormatException e) {
			// ignore this bad parameter
		}
		// For example, "12x" gives null instead of an exception.
		return null;
	}

	@Nullable
	@Override
	protected Long parseItem(@NonNull String item) {
		return parseLongOrNull(item);
	}

	@NonNull
	public List<Book> getBooksByStatus() {
		return BookInstallManager.getInstance().getBooksByType(this.statusType);
	}
}
