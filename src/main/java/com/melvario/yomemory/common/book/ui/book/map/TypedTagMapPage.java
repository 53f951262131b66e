/*
 * Single-book tag map model that can be limited to one tag type, named by the type query parameter
 * of its URI. Its layer filter takes the all-data map setting and the superclass filter's editable
 * flag, and after books load it filters by that type code. When the superclass leaves the status
 * other than NEED_LOAD, the type code is dropped and the selected tag is cleared; otherwise the
 * code is kept and the status stays NEED_LOAD. getMergedData returns null.
 */
package com.melvario.yomemory.common.book.ui.book.map;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.map.tag.SingleBookTagMapModel;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.book.ui.map.PhotoLayerFilter;

import java.util.List;
import java.util.Map;

import org.melvario.model.DoubleKeyMap;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.TypeDescriptor;
import org.melvario.mvc.Model;

public class TypedTagMapPage extends SingleBookTagMapModel {

    /**
     * Query parameter name that carries the tag type code to show.
     */
    public static final String TYPE_PARAM = "type";

    @Override
    @NonNull
    protected PhotoLayerFilter createLayerFilter() {
        return createMapOptions();
    }

    @NonNull
    @Override
    protected PhotoLayerFilter createMapOptions() {
        // Only the editable flag is taken from the superclass filter; the last two flags are
        // passed as true and false.
        final PhotoLayerFilter filter = super.createMapOptions();
        return new PhotoLayerFilter(MapConfig.getSetting(MapConfig.allDataEnabled),
                filter.isEditable(), true, false) {
            @Override
            public void loadBooks(@NonNull Map<EncryptedBook, List<TypeDescriptor>> data,
                                    @NonNull List<TagTypeShowNode> mTypes,
                                    @NonNull List<TagTypeShowNode> mPinnedTypes,
                                    @NonNull Map<String, List<DrawableDescriptor>> mAttributes,
                                    @Nullable DoubleKeyMap<TagTypeShowNode, Long, Integer> mAddons) {
                super.loadBooks(data, mTypes, mPinnedTypes, mAttributes, mAddons);
                // Runs after the superclass load so the filter acts on the loaded types; the code
                // may be null.
                filterByTag(showingTypeCode);
            }
        };
    }

    @Nullable
    private final String showingTypeCode;

    @SuppressWarnings("TypeMayBeWeakened")
    protected TypedTagMapPage(@Nullable Uri uri,
                              @NonNull TagCache map) {
        super(uri, map);
        // Example: a URI with a type parameter keeps that code only if the status is still
        // NEED_LOAD here.
        if (Model.LoadState.NEED_LOAD != getStatus()) {
            showingTypeCode = null;
            //noinspection ConstantConditions
            getPickState().getTagFilter().setSelectedTag((TagTypeShowNode) null);
            return;
        }
        // A null URI or a URI without the parameter gives a null code.
        showingTypeCode = null == uri ? null : uri.getQueryParameter(TYPE_PARAM);
        setStatus(Model.LoadState.NEED_LOAD);
    }

    @Override
    public Map<EncryptedBook, List<DynamicObject>> getMergedData() {
        // Callers get null rather than merged data from this model.
        return null;
    }
}
