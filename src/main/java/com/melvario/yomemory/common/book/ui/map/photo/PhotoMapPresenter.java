/*
 * Base presenter for the photo maps that creates the tag filter panel its subclasses build on.
 */
package com.melvario.yomemory.common.book.ui.map.photo;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.tag.node.TagFilterPanel;
import com.melvario.yomemory.common.book.ui.map.MapDrawerPage;
import com.melvario.yomemory.common.book.ui.map.MapPageOptions;

public abstract class PhotoMapPresenter<M extends PhotoMapModel> extends MapDrawerPage<PhotoBookItem, MapPageOptions, M> {

    protected final TagFilterPanel<M> filterPresenter;

    public PhotoMapPresenter(@NonNull PhotoMapPage<M, ?> page) {
        super(page);

        // Subclass field initializers run after this constructor returns, so they can wrap this
        // panel.
        filterPresenter = new TagFilterPanel<>(this, this);
    }
}
