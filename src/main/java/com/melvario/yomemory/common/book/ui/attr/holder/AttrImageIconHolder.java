/*
 * Shows a book entry's image as an icon and opens that entry through the listener when the detail
 * button is tapped. The image source is chosen in order: the icon thumbnail at
 * ThumbnailUtil.thumbnailSize if it exists on disk, then the same path if ThumbnailUtil reports it
 * ready, and otherwise the full item file from the book's storage.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.ThumbnailPaths;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

public class AttrImageIconHolder extends AttrItemView<AttrItem.BookAttr> {

	private final View detailButton;

	private final SimpleDraweeView imageView;

	@NonNull
	private final AttrActionListener listener;

	protected AttrImageIconHolder(@NonNull DataSource dataSource, @NonNull ViewGroup parent,
	                              @NonNull AttrActionListener listener) {
		super(dataSource, parent, R.layout.attr_image_icon_item);
		this.listener = listener;
		detailButton = findView(itemView, R.id.tag_attr_detail_btn);
		imageView = (SimpleDraweeView) findView(itemView, R.id.tag_attr_image);
	}

	@Override
	protected int getTitleResId() {
		return R.id.tag_attr_name;
	}

	@Override
	public boolean onBind(@NonNull AttrItem.BookAttr attr, @NonNull ModelHost host,
	                      @NonNull ModelView modelView) {
		final BookAccessor book = ((BookScreen) modelView).getBook();
		final FileBookItem fileBookItem = attr.getData();
		// The icon path is computed for the bound item at thumbnailSize and checked on disk first,
		// so the original file is loaded only when the thumbnail is missing and isThumbnailReady
		// returns false.
		final String lowQuality = ThumbnailPaths
				.getIconPath(book.getBook(), fileBookItem, ThumbnailUtil.thumbnailSize);
		final File lowQualityFile = new File(lowQuality);
		if (lowQualityFile.exists()) {
			imageView.setImageURI(Uri.fromFile(lowQualityFile));
		} else {
			// Reached only when the thumbnail file is missing. If isThumbnailReady returns true,
			// the thumbnail path is loaded after all; otherwise the full item file is shown
			// instead.
			if (ThumbnailUtil
					.isThumbnailReady(BookFileUtil.getItemFilePath(book.getBook(), fileBookItem),
							lowQuality, ThumbnailUtil.thumbnailSize, false)) {
				imageView.setImageURI(Uri.fromFile(lowQualityFile));
			} else {
				File file = new File(BookFileUtil.getItemFilePath(book.getBook(), fileBookItem));
				imageView.setImageURI(Uri.fromFile(file));
			}
		}
		// The handler captures this bind's item, so each rebind replaces it and a reused row never
		// opens a stale entry.
		detailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.openBookEntry(fileBookItem);
			}
		});
		return false;
	}
}
