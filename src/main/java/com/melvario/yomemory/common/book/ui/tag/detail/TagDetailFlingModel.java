/*
 * Wraps an owner-detail model of a tag and adds a request holder that the viewer uses to fling to
 * the neighbouring item. The static factory loads the owner detail from a URI. When that detail is
 * not waiting to load, it wraps an empty non-standalone detail instead, so callers never get null.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.FragmentRequestHolder;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.detail.OwnerDetail.PlainOwnerDetail;

import org.melvario.mvc.Model.LoadState;

/**
 * Owner detail of a tag, together with the plug for flinging to the neighbouring item.
 */
public class TagDetailFlingModel extends PlainOwnerDetail {

    /**
     * Each model has its own holder; TagViewerPresenter binds swiping to the pager only when this
     * holder carries a request.
     */
    private final FragmentRequestHolder flingToBorderModelPlug = new FragmentRequestHolder();

    protected TagDetailFlingModel(@NonNull OwnerDetail src) {
        super(src);
    }

    @NonNull
    public static TagDetailFlingModel create(@Nullable Uri uri, @NonNull TagCache objectCache) {
        final OwnerDetail model = OwnerDetail.create(false, uri, objectCache);
        // Any status other than NEED_LOAD means the URI gave nothing to load, so the fallback
        // wraps an empty view model whose status createEmpty sets to INVALID.
        if (LoadState.NEED_LOAD != model.getStatus()) {
            return new TagDetailFlingModel(new PlainOwnerDetail(
                    TagDetailModel.createEmpty(false, objectCache), objectCache));
        }
        return new TagDetailFlingModel(model);
    }

    @NonNull
    public FragmentRequestHolder getFlingToBorderModelPlug() {
        return flingToBorderModelPlug;
    }
}
