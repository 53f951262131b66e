/*
 * Wires the read-only native day viewer. createModel builds a SimpleDayPage over the page URI with
 * a tag cache tied to this controller, and createMvcView renders it through
 * DayNativeViewerAdapter. getObject and getPage expose the loaded BookPage. Unlike the editor
 * page, this class leaves the animation setting as the base class has it.
 */
package com.melvario.yomemory.v3.book.ui.day;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.day.BaseDayPage;
import com.melvario.yomemory.common.book.ui.day.DayNativeViewerPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.v3.book.BookPage;

import org.melvario.model.MutableObject;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

/**
 * Display all information of a book day.
 */
public class DayNativeViewerPageV3 extends DayNativeViewerPage {

    @Override
    @NonNull
    public StatefulModel createModel(Uri argument) {
        return createLoader(argument);
    }

    @Override
    @NonNull
    public String getPageName() {
        return "DayNativeViewerV3";
    }

    @NonNull
    public BaseDayPage<BookPage> createLoader(Uri argument) {
        // A SimpleDayPage is created here, while the editor page creates an EditableDayPage.
        return new BaseDayPage.SimpleDayPage<>(argument, TagCache.forController(this));
    }

    @Override
    public ModelHost createMvcView() {
        return createViewerAdapter();
    }

    public DayNativeViewerAdapter createViewerAdapter() {
        return new DayNativeViewerAdapter(this);
    }

    @Override
    @NonNull
    public MutableObject.MutableObjectHolder getObject() {
        // The day's BookPage serves as the page's mutable object.
        return getPage();
    }

    @NonNull
    public BookPage getPage() {
        // Casts the model created by createModel, so the model must already exist and hold a
        // BookPage.
        return (BookPage) ((BaseDayPage) getModel()).getPage();
    }
}
