/*
 * Row holder for one search hit. The name comes from the hit's entity description, and the icon
 * depends on the hit's type. Photo items show a thumbnail file, which is created first if absent.
 * Other dynamic objects are drawn through their book's renderer cache as an icon or a marker.
 */
package com.melvario.yomemory.common.search;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.ThumbnailPaths;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;

import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.ui.adapter.ItemAdapter.ItemViewHolder;

public class SearchResultViewHolder<A extends ItemAdapter>
        extends ItemViewHolder<SearchResultItem, A> {

    private final SimpleDraweeView icon;
    private final TextView name;

    public SearchResultViewHolder(A owner, @NonNull ViewGroup parent) {
        super(owner, parent, R.layout.bookitem_search_item);

        icon = (SimpleDraweeView) itemView.findViewById(R.id.bookitem_search_result_icon);
        name = (TextView) itemView.findViewById(R.id.bookitem_search_result_name);
    }

    @Override
    protected boolean bindItemWithController(@NonNull SearchResultItem item, @NonNull LayoutInflater inflater, @NonNull ModelHost model, @NonNull ModelView view) {
        if (getOwner() == null) return true;
        EncryptedBook book = item.book;
        name.setText(DrawableFactory.resolve(item.getValue().getObject().getEntity().getNameDesc()));
        // PhotoBookItem is checked first, so a value of that type never reaches the DynamicObject
        // branch. A value of neither type leaves the icon as it was.
        if (PhotoBookItem.class.isInstance(item.getValue())) {
            PhotoBookItem value = (PhotoBookItem) item.getValue();
            String path = BookFileUtil.getItemFilePath(book, value);
            int mediumSize = ThumbnailUtil.thumbnailSize;
            // The thumbnail path depends only on the item and the size, so once the file is
            // written, later binds reuse it instead of creating it again.
            String targetPath = ThumbnailPaths.getThumbnailPath(value, mediumSize);
            File targetFile = new File(targetPath);
            if (targetFile.exists()) {
                icon.setImageURI(Uri.fromFile(targetFile));
            } else {
                try {
                    // The thumbnail is made synchronously inside bind from the item's own file.
                    // Any exception falls back to the broken-image icon.
                    ThumbnailUtil.makeThumbnailFile(path, targetPath, mediumSize);
                    icon.setImageURI(Uri.fromFile(targetFile));
                } catch (Exception e) {
                    icon.setImageResource(ThumbnailUtil.brokenImageIcon);
                }
            }
        } else if (DynamicObject.class.isInstance(item.getValue())) {
            Context context = itemView.getContext();
            BookAccessor bookContext = BookFactory.getBookContext(book);
            DynamicObject value = (DynamicObject) item.getValue();
            // Whether the book's rating config store has an ICON feature for this value picks the
            // renderer; without one the object is drawn as a marker.
            if (bookContext.getRatingConfig().getStore().containsFeature(RendererType.ICON, value)) {
                bookContext.getCache().render(context, value, RendererType.ICON,
                        icon, 4);
            } else {
                bookContext.getCache().render(context, value, RendererType.MARKER,
                        icon, 4);
            }
        }

        return false;
    }
}
