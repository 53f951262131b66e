/*
 * Maps text keys to details of an EncryptedBook: the title, a non-empty subtitle, a version label
 * built from its edit version, and the absolute path of its cover image file. Unmatched keys, an
 * empty subtitle and a missing cover file all end in the final null return. The package-private
 * constructor limits creation to this package, as InfoResolver does.
 */
package com.melvario.yomemory.common.book.info;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.AddonInfo;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.storage.BookFileUtil;

import org.melvario.util.ObjectUtils;

import java.io.File;

public class BookInfoProvider implements InfoProvider<EncryptedBook> {

    BookInfoProvider() {
    }

    @Nullable
    @Override
    public String resolve(@NonNull Context context, @NonNull EncryptedBook book, @NonNull String key) {
        switch (key) {
            case "title":
                return book.getTitle();
            case "subtitle":
                // An empty subtitle breaks out of the switch and reaches the null return.
                if (!ObjectUtils.isEmpty(book.getSubTitle()))
                    return book.getSubTitle();
                break;
            case "version":
                final String created = book.getEditVersion().getCode();
                final String updated = AddonInfo.displayName(book.getEditVersion());
                StringBuilder sb = new StringBuilder();
                // When AddonInfo.displayName returns the raw code unchanged, the localized version
                // label is prefixed, e.g. label then " 1.2"; otherwise the display name is used
                // alone.
                if (created.equals(updated)) {
                    sb.append(context.getString(R.string.book_attribute_version)).append(" ").append(created);
                } else {
                    sb.append(updated);
                }
                return sb.toString();
            case "front_cover":
                final File cf = BookFileUtil.getCoverImageFile(book);
                // No cover file gives null instead of a path.
                if (null == cf)
                    return null;
                return cf.getAbsolutePath();
        }
        return null;
    }
}
