/*
 * Renders one tag item's icon from the cover thumbnail of a book item. The layout is inflated once
 * in the constructor, and bind reuses that same view on every call, either hiding it or pointing
 * it at the cover's icon file.
 */
package com.melvario.yomemory.common.book.ui.tag2;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.storage.ThumbnailPaths;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;

/**
 * Icon view showing the thumbnail of an image item.
 */
public class TagIconView {

    private final View view;
    private final ImageView icon;

    /**
     * Constructor.
     *
     * @param context context used to inflate the layout.
     */
    public TagIconView(@NonNull final Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.tag_item_icon, null);
        icon = (ImageView) view.findViewById(R.id.tag_icon_view);
    }

    /**
     * With no cover, the view stays INVISIBLE so it keeps its space in the layout, and its image
     * is cleared so a reused view does not show a previous cover.
     */
    public View bind(@NonNull final BookAccessor book, @Nullable final FileBookItem coverImg) {
        if (coverImg == null) {
            view.setVisibility(View.INVISIBLE);
            icon.setImageURI(null);
        } else {
            view.setVisibility(View.VISIBLE);
            final String pathStr = ThumbnailPaths.getIconPath(book.getBook(), coverImg,
                    ThumbnailUtil.thumbnailSize);
            icon.setImageURI(Uri.fromFile(new File(pathStr)));
        }
        // Stores this holder on the view so code that only has the returned View can get back to
        // it.
        view.setTag(this);
        return view;
    }
}
