/*
 * Defines the actions that attribute rows can request, plus a base implementation that carries
 * them out against a book page. BaseActionListener keeps the page only through a weak reference,
 * so each action reads it again and quietly does nothing once it is gone. Tag and book-entry
 * requests are cast to MutableObject.MutableObjectHolder and handled by openAttrDetail, which asks
 * BookNavigator to open the book at a descriptor built from the book's sequence and the object.
 * openLocation instead starts a view intent carrying the position's coordinates and address, and
 * openObjectDetail is left to subclasses.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.BookItemDescriptor.BookItemDescriptorFactory;
import com.melvario.yomemory.common.book.storage.BookNavigator;

import java.lang.ref.WeakReference;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.model.YoClass;
import org.melvario.location.AddressInfo;
import org.melvario.location.Position3D;
import org.melvario.net.UrlBuilder;

public interface AttrActionListener {

	void openAttrDetail(@NonNull MutableObject.MutableObjectHolder object);

	void openBookEntry(@NonNull FileBookItem bookItem);

	void openLocation(@NonNull Position3D position);

	void openObjectDetail(@NonNull YoClass yoClass);

	void openTagDetail(@NonNull DynamicObject object);

	abstract class BaseActionListener implements AttrActionListener {

		/**
		 * Passed unchanged to BookNavigator.openBookByTag on every attribute-detail navigation.
		 */
		final boolean editable;

		/**
		 * The weak reference keeps this listener from holding the page alive; getPage then returns
		 * null, and every action that needs the page returns without effect.
		 */
		@NonNull
		final WeakReference<BookDependentPage> pageRef;

		public BaseActionListener(@NonNull BookDependentPage page, boolean editable) {
			pageRef = new WeakReference<>(page);
			this.editable = editable;
		}

		@Override
		public void openAttrDetail(@NonNull MutableObject.MutableObjectHolder object) {
			final BookDependentPage page = getPage();
			if (page == null) {
				return;
			}
			// Navigation needs a host activity, so without one the request is dropped rather than
			// failing later.
			final FragmentActivity hostActivity = page.getHostActivity();
			if (hostActivity == null) {
				return;
			}
			final BookAccessor book = page.getBook();
			// The descriptor combines the book's sequence with the object's ids; the 0 argument
			// and the editable flag are passed through as given.
			BookNavigator
					.openBookByTag(page, hostActivity, book, BookItemDescriptorFactory
							.newDescriptorFromIds(book.getBook().getSequence(), object), 0, editable);
		}

		@Nullable
		public BookDependentPage getPage() {
			return pageRef.get();
		}

		@Override
		public void openTagDetail(@NonNull DynamicObject object) {
			// Tags and book entries both go through openAttrDetail. The cast throws
			// ClassCastException unless they implement MutableObject.MutableObjectHolder.
			openAttrDetail((MutableObject.MutableObjectHolder) object);
		}

		@Override
		public void openBookEntry(@NonNull FileBookItem bookItem) {
			openAttrDetail((MutableObject.MutableObjectHolder) bookItem);
		}

		@Override
		public void openLocation(@NonNull Position3D position) {
			final BookDependentPage page = getPage();
			if (page == null) {
				return;
			}
			// An empty position builds no intent, so tapping a blank location does nothing.
			if (!Position3D.isEmpty(position)) {
				final AddressInfo detail = position.getAddressDetail();
				// The address detail is sent as Gson JSON, except that the AddressInfo.NULL
				// sentinel is sent as an empty string.
				Uri uri = new UrlBuilder("yomemory", "ui").setPath("map_point")
						.addParam("lat", position.getLatitude())
						.addParam("lon", position.getLongitude())
						.addParam("alt", position.getAltitude())
						.addParam("address", position.getAddress()).addParam("address_detail",
								AddressInfo.NULL == detail ? "" : new Gson().toJson(detail)).toUri();
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(uri);
				page.startActivity(i);
			}
		}
	}

}
