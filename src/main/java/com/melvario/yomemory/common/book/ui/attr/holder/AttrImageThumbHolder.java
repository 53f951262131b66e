/*
 * Shows a book entry as an image that follows its aspect ratio, and opens the entry through the
 * listener when its detail button is tapped. It picks the same source as the icon row: the icon
 * thumbnail at thumbnailSize when it exists or ThumbnailUtil reports it ready, and otherwise the
 * original item file. The chosen path is also handed to an ImageAspectListener registered on the
 * view tree.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.ThumbnailPaths;
import com.melvario.yomemory.common.ui.ImageAspectListener;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

public class AttrImageThumbHolder extends AttrItemView<AttrItem.BookAttr> {

	private final View detailButton;

	private final SimpleDraweeView imageView;

	@NonNull
	private final AttrActionListener listener;

	protected AttrImageThumbHolder(@NonNull DataSource dataSource, @NonNull ViewGroup parent,
	                               @NonNull AttrActionListener listener) {
		super(dataSource, parent, R.layout.attr_image_thumb_item);
		this.listener = listener;
		detailButton = findView(itemView, R.id.tag_attr_detail_btn);
		imageView = (SimpleDraweeView) findView(itemView, R.id.tag_attr_image);
	}

	@Override
	protected int getTitleResId() {
		// Uses tag_attr_title as the title view, unlike the icon row, which uses tag_attr_name.
		return R.id.tag_attr_title;
	}

	@Override
	public boolean onBind(@NonNull AttrItem.BookAttr attr, @NonNull ModelHost host,
	                      @NonNull ModelView modelView) {
		final EncryptedBook book = ((BookScreen) modelView).getBook().getBook();
		final FileBookItem fileBookItem = attr.getData();
		final String thumbnailPath =
				ThumbnailPaths.getIconPath(book, fileBookItem, ThumbnailUtil.thumbnailSize);
		File thumbnailFile = new File(thumbnailPath);
		final String imagePath;
		// The original file is used only when both checks fail; because && short-circuits,
		// isThumbnailReady is not called when the thumbnail file already exists.
		if (!thumbnailFile.exists() && !ThumbnailUtil
				.isThumbnailReady(BookFileUtil.getItemFilePath(book, fileBookItem), thumbnailPath,
						ThumbnailUtil.thumbnailSize, false)) {
			imagePath = BookFileUtil.getItemFilePath(book, fileBookItem);
		} else {
			imagePath = thumbnailPath;
		}
		final File imageFile = new File(imagePath);
		imageView.setImageURI(Uri.fromFile(imageFile));
		// The aspect listener receives imagePath, the file actually displayed, so it works from
		// whichever of thumbnail or original was chosen above.
		imageView.getViewTreeObserver()
				 .addOnGlobalLayoutListener(new ImageAspectListener(imagePath, imageView));
		detailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.openBookEntry(fileBookItem);
			}
		});
		return false;
	}
}
