/*
 * Photo map model for a selection of several books, whose layer options are fixed and not read
 * from any one book.
 */
package com.melvario.yomemory.common.book.ui.map.photo;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.map.MapPageOptions;
import com.melvario.yomemory.common.book.ui.tag.TagCache;

public class MultiBookPhotoMapModel extends PhotoMapModel {

    public MultiBookPhotoMapModel(@Nullable Uri uri, @NonNull TagCache cache) {
        super(uri, cache);
    }

    @Override
    @NonNull
    protected MapPageOptions createLayerFilter() {
        // No book is read here, so these options can be built before any book is open.
        return buildMapConfig();
    }

    @NonNull
    protected MapPageOptions buildMapConfig() {
        // Location is off, while editing and routes are on for the whole selection.
        return new MapPageOptions.MapPageOptionsBuilder()
                .setLocatable(false)
                .setEditable(true)
                .setRoutable(true)
                .build();
    }
}
