/*
 * Book list categories, with a parser that falls back to a caller-given default.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.util.ObjectUtils;

public enum BookStatusType {
	NORMAL,
	INSTALL,
	DOWNLOAD;

	@NonNull
	public static BookStatusType parseOrDefault(@Nullable String text, @NonNull BookStatusType defaultType) {
		// A null or empty text returns the default without scanning.
		if (ObjectUtils.isEmpty(text)) {
			return defaultType;
		}
		for (BookStatusType operation : values()) {
			// Matches the constant's name through loose equality. If no constant matches, the
			// default is returned.
			if (ObjectUtils.equalsLoosely(operation.name(), text)) {
				return operation;
			}
		}
		return defaultType;
	}
}
