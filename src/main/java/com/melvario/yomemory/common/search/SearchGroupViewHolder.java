/*
 * Row holder that shows one book as a group header, with its display title and, when its cover
 * file exists on disk, that cover. The views are looked up once in the constructor and reused on
 * every bind.
 */
package com.melvario.yomemory.common.search;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.storage.BookFileUtil;

import java.io.File;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.ui.adapter.ItemAdapter.ItemViewHolder;

public class SearchGroupViewHolder<A extends ItemAdapter>
        extends ItemViewHolder<EncryptedBook, A> {

    private final SimpleDraweeView icon;
    private final TextView title;

    protected SearchGroupViewHolder(A owner, ViewGroup parent) {
        super(owner, parent, R.layout.bookitem_search_group);

        icon = (SimpleDraweeView) itemView.findViewById(R.id.search_group_icon);
        title = (TextView) itemView.findViewById(R.id.search_group_title);
    }

    @Override
    protected boolean bindItemWithController(@NonNull EncryptedBook item, @NonNull LayoutInflater inflater, @NonNull ModelHost model, @NonNull ModelView view) {
        // Without an owner adapter the bind returns true and leaves the views unchanged; a
        // finished bind returns false.
        if (getOwner() == null) return true;
        title.setText(item.getDisplayTitle(itemView.getContext()));
        Uri iconUri = getIconUri(item);
        // The icon is only set when a cover file exists; otherwise it is cleared.
        if (iconUri != null) {
            icon.setImageURI(iconUri);
        } else {
            // The cast picks the Uri overload over the String one. Passing null clears an image
            // left from an earlier bind of this recycled row.
            icon.setImageURI((Uri) null);
        }
        return false;
    }

    private Uri getIconUri(@NonNull EncryptedBook book) {
        // A null file and a file missing on disk both yield a null Uri, which the caller turns
        // into a cleared icon.
        File temp = BookFileUtil.getCoverImageFile(book);
        if (temp == null || !temp.exists()) return null;
        return Uri.fromFile(temp);
    }
}
