/*
 * Page models implement this to expose their PickModel, an optional tag picker and an optional
 * selected tag; MultiBookFilterPage reads all three.
 */
package com.melvario.yomemory.common.book.ui.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.tag.pick.TagNameInfo;

public interface PickSource<F extends PickModel> {

    @NonNull
    F getPickState();

    @Nullable
    TagNameInfo getTagPicker();

    @Nullable
    TagTypeShowNode getSelectedTag();

}
