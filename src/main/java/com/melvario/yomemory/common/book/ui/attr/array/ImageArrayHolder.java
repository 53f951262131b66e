/*
 * Binds one file entry of an array attribute as an indented row with a numbered title, an image
 * and a detail button. The image comes from the first of these that works: an existing thumbnail
 * file, a thumbnail that ThumbnailUtil reports ready, or else the original file. The detail button
 * hands the file to the AttrActionListener.
 */
package com.melvario.yomemory.common.book.ui.attr.array;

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
import com.melvario.yomemory.common.book.ui.attr.holder.AttrActionListener;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

/**
 * holder of attribute array entry with image/icon
 *
 */
public class ImageArrayHolder extends ArrayItemHolder<ArrayItem.FileArrayItem> {

    @NonNull
    private final AttrActionListener listener;
    private final View detailButton;
    private final SimpleDraweeView imageView;
    private final View indentView;

    public ImageArrayHolder(@NonNull DataSource adapter, @NonNull ViewGroup parent,
                            @NonNull AttrActionListener listener) {
        super(adapter, parent, R.layout.attr_image_icon_item);
        this.listener = listener;
        detailButton = findView(itemView, R.id.tag_attr_detail_btn);
        imageView = (SimpleDraweeView) findView(itemView, R.id.tag_attr_image);
        indentView = findView(itemView, R.id.tag_attr_indent);
    }

    @Override
    protected int getTitleResId() {
        return R.id.tag_attr_name;
    }

    @Override
    public boolean onBind(@NonNull ArrayItem.FileArrayItem item, @NonNull ModelHost host,
                        @NonNull ModelView view) {
        // The view must be a BookScreen, since the book comes from it.
        final BookAccessor accessor = ((BookScreen) view).getBook();
        final FileBookItem fileItem = item.getData();

        // The indent is set on every bind to twice the tag_attr_indent dimension.
        ViewGroup.LayoutParams lp = indentView.getLayoutParams();
        lp.width = itemView.getContext().getResources().getDimensionPixelOffset(R.dimen
                .tag_attr_indent) * 2;
        indentView.setLayoutParams(lp);

        // A null unit becomes empty so the title never shows "null". The index is shown one-based,
        // so index 0 is labelled 1.
        String unit = item.getSource().getValueUnit();
        unit = unit == null ? "" : unit;
        titleView
                .setText(itemView.getContext().getString(R.string
                                .YoObject_array_value_name_for_not_unique, item.getIndex() + 1,
                        unit));
        String thumbnail = ThumbnailPaths.getIconPath(accessor.getBook(), fileItem, ThumbnailUtil
                .fileIconSize);
        File thumbnailFile = new File(thumbnail);
        if (thumbnailFile.exists()) {
            imageView.setImageURI(Uri.fromFile(thumbnailFile));
        } else if (ThumbnailUtil.isThumbnailReady(BookFileUtil.getItemFilePath(accessor.getBook
                (), fileItem), thumbnail, ThumbnailUtil.fileIconSize, false)) {
            imageView.setImageURI(Uri.fromFile(thumbnailFile));
        } else {
            // Fallback: show the original file directly.
            String originFile = BookFileUtil.getItemFilePath(accessor.getBook(), fileItem);
            File file = new File(originFile);
            imageView.setImageURI(Uri.fromFile(file));
        }
        // A new listener on every bind makes the button open the file of the entry bound now.
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openBookEntry(fileItem);
            }
        });
        return false;
    }
}
