/*
 * Extends the document editor model with a map from each photo item to its tagged data, which
 * DocItemListPage reads to build one row per photo. Both constructors pass straight through to
 * DocModel.Editor.
 */
package com.melvario.yomemory.common.book.ui.doc;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.document.DocumentBook;

import java.util.HashMap;
import java.util.Map;

import org.melvario.model.MutableObject;

public class PhotoDocument extends DocModel.Editor {

    /**
     * Keyed by PhotoBookItem equality. The map is package-visible so the list adapter can read it
     * directly.
     */
    final Map<PhotoBookItem, TaggedData<PhotoBookItem>> photoTags = new HashMap<>();

    public PhotoDocument(@Nullable final Uri uri) {
        super(uri);
    }

    public PhotoDocument(boolean isNew, @NonNull EncryptedBook book, @NonNull MutableObject.MutableObjectHolder owner,
                         @Nullable final String model, @Nullable final DocumentBook doc) {
        super(isNew, book, owner, model, doc);
    }
}
