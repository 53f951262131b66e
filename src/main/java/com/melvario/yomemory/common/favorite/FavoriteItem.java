/*
 * Favorite entry for one object of a book, keyed by a gid URL built from the book id, the object
 * type and the sequence. The create factory opens the book context and derives three values: the
 * display title, the tag-based subtitle text, and a marker icon from the renderer cached for the
 * object's entity. If no marker is built, it falls back to an empty app icon. checkedTime is the
 * only mutable state: a positive value means checked, and setChecked either stamps the current
 * time or clears it to zero.
 */
package com.melvario.yomemory.common.favorite;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.marker.CachedRenderer;
import com.melvario.yomemory.common.util.UrlUtil;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.g.time.TimeUtil;

public class FavoriteItem extends FavoriteEntry<String, DynamicObject> {
    private final long bookId;
    @NonNull
    private long checkedTime;

    public FavoriteItem(@NonNull String key, //
                        long bookId, //
                        @NonNull DynamicObject data, //
                        long time, //
                        @NonNull Message2 title, //
                        @Nullable Message2 subtitle, //
                        @Nullable DrawableDescriptor icon, //
                        long checkedTime) {
        super(key, data, time, title, subtitle, icon);
        this.bookId = bookId;
        this.checkedTime = checkedTime;
    }

    public static FavoriteItem create(@NonNull Context c, //
                                      @NonNull long bookId, //
                                      @NonNull TagCache tagCache, //
                                      @NonNull DynamicObject object, //
                                      long time, //
                                      long checkedTime) {
        BookAccessor ba = BookFactory.openBookContext(bookId);
        // This key is what equals and hashCode compare, so two objects with the same book, type
        // and sequence count as one favorite.
        String key = UrlUtil.buildGidUrl(bookId, object.getObject().getType(), object.getObject().getSequence());
        Message2 title = Message2.of(TagUtils.getDisplayName(c, object));
        Message2 subtitle = Message2.of(TagUtils.buildItemText(ba, c, object, tagCache));
        // The renderer is looked up by the object's entity. When none is found, or it builds no
        // marker, the fallback resource below is used, so items made by create always carry an
        // icon.
        CachedRenderer renderer = ba.getCache().findRenderer(object.getObject().getEntity());
        DrawableDescriptor icon = renderer == null ? null : renderer.buildMarker(c, ba, object, null, null);
        if (null == icon)
            icon = DrawableDescriptor.fromResource(R.drawable.ic_app_empty_24dp);
        return //
                new FavoriteItem(key, bookId, object, time, title, subtitle, icon, checkedTime);
    }

    public boolean isChecked() {
        return checkedTime > 0;
    }

    public void setChecked(boolean f) {
        // Example: setChecked(true) stores the current time, which is positive, so isChecked()
        // returns true; setChecked(false) stores 0, so it returns false.
        checkedTime = f ? TimeUtil.now() : 0;
    }

    public long getBookId() {
        return bookId;
    }
}
