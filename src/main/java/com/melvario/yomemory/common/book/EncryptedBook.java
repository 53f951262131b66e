/*
 * A Book that also records a CSS file id and a set of object URLs stored encrypted. isEncrypted
 * builds the item's object URL and looks it up in that set, returning false when no set exists.
 * clone and copy both go through Book.copy, whose Object.clone keeps the runtime class, so the
 * cast to EncryptedBook holds. The encrypted set is shared by reference between a book and its
 * copies.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.util.UrlUtil;

import org.melvario.model.TimedKey;

import java.util.Set;

public class EncryptedBook extends Book {
    public static final String FRONT_COVER = "front_cover";
    public static final String BOOK_VERSION_ATTR = "version";
    public static final String TITLE_ATTR = "title";
    public static final String SUBTITLE_ATTR = "subtitle";

    /**
     * Sequences up to this one (0 and 1) are the local books; they are never opened from storage.
     */
    public static final long MAX_LOCAL_ID = 1L;

    /**
     * Shared instance with format version 0, blank titles and Author.LOCAL.
     */
    public static final EncryptedBook NULL = new EncryptedBook(0, "", "", Author.LOCAL);
    /**
     * Stays TimedKey.ZERO_ID until setCssFile is called.
     */
    private long cssFile = TimedKey.ZERO_ID;
    private Set<String> encryptedItems;

    public EncryptedBook(int fileVersion, @NonNull String title, @NonNull String subTitle,
                         Author authorInfo) {
        super(fileVersion, title, subTitle, authorInfo);
    }

    @Override
    public Object clone() {
        return copyAsEncryptedBook();
    }

    public EncryptedBook copyAsEncryptedBook() {
        return (EncryptedBook) super.copy();
    }

    @Override
    public Book copy() {
        return copyAsEncryptedBook();
    }

    public long getCssFile() {
        return cssFile;
    }

    public void setCssFile(long cssFile) {
        this.cssFile = cssFile;
    }

    public boolean isEncrypted(@NonNull BookItemDescriptor itemDescriptor) {
        if (this.encryptedItems == null)
            return false;

        return encryptedItems.contains(UrlUtil.buildObjectUrl(itemDescriptor));
    }
}
