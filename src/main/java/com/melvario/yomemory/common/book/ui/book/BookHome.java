/*
 * Page model for a book's home. Each instance builds two links at construction. One is an object
 * link that opens the book's page descriptor. The other is a yomemory ui page link. The
 * constructors are private, so only the nested editor and basic variants, and the NULL instance
 * built from the default book id, can exist. For NULL the object link is null. A separate mutable
 * home URL can be set and read by callers.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.app.ResolvedUrl;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;
import com.melvario.yomemory.common.util.UrlUtil;

import org.melvario.model.TypedItem;
import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.net.UrlBuilder;

public abstract class BookHome extends BookDependentPageModel {
	/**
	 * Shared placeholder built with the default book id. Its HTML_HOME is therefore null.
	 */
	public static final BookHome NULL = new BasicBookHome(false, EncryptedBook.DEFAULT_ID) {};
	public final ResolvedUrl.BookResolvedUrl.BookUrlOpened HTML_HOME;
	public final ResolvedUrl.PageUrl UI_HOME;
	@Nullable
	ResolvedUrl homeUrl;

	private BookHome(Uri url) {
		super(url);
		// Runs inside the constructor, after the super constructor has set the book id and book
		// that the link builder reads.
		HTML_HOME = buildBookHomeLink(this);
		UI_HOME = createUiHomeLink("nearby_in_book");
	}

	private BookHome(boolean valid, long bookId) {
		super(valid, bookId);
		HTML_HOME = buildBookHomeLink(this);
		UI_HOME = createUiHomeLink("nearby_in_book");
	}

	/**
	 * The link is built from the yomemory protocol, host "ui", the given path and a "book"
	 * parameter fixed at 1. The instance constructors pass "nearby_in_book".
	 */
	public static ResolvedUrl.PageUrl createUiHomeLink(@NonNull String path) {
		final Uri uiObjectUrl = new UrlBuilder().setProtocol("yomemory")
				.setHost("ui").setPath(path)
				.addParam("book", 1L).toUri();
		return new ResolvedUrl.PageUrl(uiObjectUrl, true, path, null);
	}

	private static ResolvedUrl.BookResolvedUrl.BookUrlOpened buildBookHomeLink(@NonNull BookHome bookHome) {
		// The default id marks the NULL placeholder, which gets no object link.
		if (EncryptedBook.DEFAULT_ID == bookHome.getBookId()) {
			//create NULL object

			return null;
		}
		//use book page for home object
		BookItemDescriptor descriptor = BookItemDescriptor.BookItemDescriptorFactory.newDescriptorFromParts
				(ObjectType.BOOK_PAGE.getCode(), bookHome.getBookId(), TypedItem.DEFAULT_ID,
						1L);
		final String objectUrl = UrlUtil.buildObjectUrl(descriptor);
		final Uri uiObjectUrl = Uri.parse(objectUrl);
		return new ResolvedUrl.BookResolvedUrl.BookUrlOpened(uiObjectUrl, false, bookHome.getBook(),
				descriptor);
	}

	@Nullable
	public ResolvedUrl getHomeUrl() {
		return homeUrl;
	}

	public void setHomeUrl(@Nullable ResolvedUrl homeUrl) {
		this.homeUrl = homeUrl;
	}

	/**
	 * Editor variant whose flags come from one FlagPair created per instance. getFlags always
	 * returns that same object.
	 */
	public static class EditorBookHome extends BookHome implements Flagged {
		private final FlagPair editorModelPlug;

		public EditorBookHome(Uri url) {
			super(url);
			this.editorModelPlug = new FlagPair();
		}

		public EditorBookHome(boolean valid, long bookId) {
			super(valid, bookId);
			this.editorModelPlug = new FlagPair();
		}

		@Override
		public FlagPair getFlags() {
			return editorModelPlug;
		}
	}

	public static class BasicBookHome extends BookHome {
		public BasicBookHome(Uri url) {
			super(url);
		}

		public BasicBookHome(boolean valid, long bookId) {
			super(valid, bookId);
		}
	}
}
