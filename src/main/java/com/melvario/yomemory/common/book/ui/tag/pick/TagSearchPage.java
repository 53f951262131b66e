/*
 * Lists every object of one class in a book, optionally narrowed by a typed name, and keeps the
 * list in a TagPickRequest model. Choosing an object opens the tag editor. Unlike TagPickPage, it
 * takes no accessor from its model: each getBook call opens the book by id through
 * BookFactory.editBook.
 */
package com.melvario.yomemory.common.book.ui.tag.pick;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.ui.pick.AbstractPickPage;

import java.util.List;

import org.melvario.db.ClosedDatabaseException;
import org.melvario.dynamic.YoObjectHelper;
import org.melvario.model.AttributeHelper;
import org.melvario.model.DynamicObject;
import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;
import org.melvario.net.UrlBuilder;
import org.melvario.util.ObjectUtils;

public class TagSearchPage extends AbstractPickPage implements BookScreen {

    @Override
    @NonNull
    public StatefulModel createModel(Uri uri) {
        return newModel(uri);
    }

    @Override
    public TagSearchPageView createMvcView() {
        // type safe assurance
        return newPresenter();
    }

    @Override
    protected String getExitTitle() {
        return getString(R.string.tag_pick_ExitTip_title);
    }

    @Override
    protected String getExitMessage() {
        return getString(R.string.tag_pick_ExitTip_desc);
    }

    @Override
    public long getBookId() {
        return ((TagPickRequest) getModel()).getBookId();
    }

    @NonNull
    @Override
    public BookAccessor getBook() {
        final long bookGid = ((TagPickRequest) getModel()).getBookId();
        // Opens the book on each call, so loadData catches its book and closed-database errors
        // itself.
        return BookFactory.editBook(bookGid);
    }

    @Override
    protected void loadData() {
        final TagPickRequest pageModel = (TagPickRequest) getModel();
        final BookAccessor book;
        try {
            book = getBook();
        } catch (BookException | ClosedDatabaseException e) {
            pageModel.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadData().openBook");
            return;
        }
        final YoObjectHelper helper = book.getBookConfig().getDefinitions();
        // The list is changed in place below, so it must be a list that allows removal.
        final List<DynamicObject> list = helper.queryAll(pageModel.getClazzCode());
        // A typed name keeps the objects whose shown value holds it.
        final String name = pageModel.getName();
        // Walks backwards so that removals do not shift the indexes still to visit.
        // String.contains is case-sensitive, so with the name "ho", "home" stays and "Hose" goes.
        // With an empty name the loop does not run.
        for (int i = list.size() - 1; i >= 0 && !ObjectUtils.isEmpty(name); i--) {
            if (!AttributeHelper.getDisplayValue(list.get(i)).contains(name)) {
                list.remove(i);
            }
        }

        pageModel.setObjects(list);
        pageModel.setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    @NonNull
    public TagPickRequest newModel(Uri url) {
        return new TagPickRequest(url);
    }

    public TagSearchPageView newPresenter() {
        return new TagSearchPageView(this);
    }

    /* pkg */ void openEditor(@NonNull DynamicObject object) {
        final Uri uri = new UrlBuilder("yomemory", "ui").setPath("tag_edit")
                .addParam("book", ((TagPickRequest) getModel()).getBookId())
                .addParam("type", object.getObject().getEntity().getCode())
                .addParam("id", String.valueOf(object.getObject().getId()))
                .toUri();

        final Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(uri);
        startActivity(intent);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "TagSearch";
    }
}
