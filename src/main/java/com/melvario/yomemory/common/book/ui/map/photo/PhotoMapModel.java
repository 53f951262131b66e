/*
 * Model shared by the photo maps that sets the starting load state and caches photo data queried
 * per tag.
 */
package com.melvario.yomemory.common.book.ui.map.photo;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.map.BaseMapPage;
import com.melvario.yomemory.common.book.ui.map.MapPageOptions;
import com.melvario.yomemory.common.book.ui.tag.TagCache;

import java.util.List;
import java.util.Map;

import org.melvario.model.YoClass;
import org.melvario.mvc.Model;

public abstract class PhotoMapModel extends BaseMapPage<PhotoBookItem, MapPageOptions> {

    public PhotoMapModel(@Nullable Uri uri, @NonNull TagCache cache) {
        super(uri, cache);
        // Set after the parent constructor so the model starts out needing a load; subclasses may
        // change it afterwards.
        setStatus(Model.LoadState.NEED_LOAD);
    }

    /**
     * Package-private; PhotoMapPage uses it to cache freshly queried photos under their tag in
     * allData through replaceBySecond.
     */
    void putPhotos(YoClass tag, Map<EncryptedBook, List<PhotoBookItem>> data) {
        allData.replaceBySecond(tag, data);
    }
}
