/*
 * Holds the editable home setting for the pick page and keeps the home link and the pick list's
 * selection in step. Setting a home link through setPickUrl or setHomeUrl stores it as a page link
 * and marks its page action selected in listModel. The PickSelection methods only read and change
 * listModel.
 */
package com.melvario.yomemory.common.book.ui.book.home;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.ResolvedUrl;
import com.melvario.yomemory.common.book.ui.book.BookHome;
import com.melvario.yomemory.common.ui.pick.PickSelection;

import java.util.Collections;

public class BookHomePickController extends BookHome.EditorBookHome implements PickSelection<String> {
    /**
     * 支持多选
     */
    private PickListModel listModel;

    @Override
    public boolean isSelected(@Nullable final String object) {
        return isPickedItem(object);
    }

    @Override
    public boolean setSelected(@Nullable final String object, final boolean picked) {
        return setPickedItem(object, picked);
    }

    @Override
    public ResolvedUrl getHomeUrl() {
        // Casts the stored link to a page link; setHomeUrl below refuses any other kind.
        return getPickUrl();
    }

    public BookHomePickController(final Uri picked) {
        super(picked);
        this.listModel = new PickListModel();
    }

    public BookHomePickController(final boolean isTemp, final long bookId) {
        super(isTemp, bookId);
        this.listModel = new PickListModel();
    }

    public ResolvedUrl.PageUrl getPickUrl() {
        return (ResolvedUrl.PageUrl) super.getHomeUrl();
    }

    /**
     * createUiHomeLink builds the link from the string, and the link's page action, not the raw
     * string, is what gets marked selected.
     */
    public void setPickUrl(@NonNull final String pickUrl) {
        final ResolvedUrl.PageUrl url = createUiHomeLink(pickUrl);
        super.setHomeUrl(url);
        listModel.setSelected(url.pageAction, true);
    }

    @Override
    public void setHomeUrl(@Nullable final ResolvedUrl homeUrl) {
        // Null also fails the isInstance check, so trying to clear the home link throws.
        if (!ResolvedUrl.PageUrl.class.isInstance(homeUrl))
            throw new IllegalArgumentException("only ui url is accept");
        final ResolvedUrl.PageUrl url = (ResolvedUrl.PageUrl) homeUrl;
        super.setHomeUrl(url);
        listModel.setSelected(url.pageAction, true);
    }

    @Override
    public boolean isSingle() {
        return listModel.isSingle();
    }

    public boolean isPickedItem(@Nullable final String object) {
        return listModel.isSelected(object);
    }

    public boolean setPickedItem(@Nullable final String object, final boolean picked) {
        return listModel.setSelected(object, picked);
    }

    /**
     * Starts with an empty selection.
     */
    private static class PickListModel extends PickSelectionImpl<String> {
        public PickListModel() {
            super(true, Collections.<String>emptyList());
        }
    }
}
