/*
 * Wires the native day editor page. createModel builds an EditableDayPage over the page URI, using
 * a tag cache tied to this controller. createMvcView builds DayNativeEditorAdapter to render that
 * model, and getObject and getPage expose the loaded BookPage.
 */
package com.melvario.yomemory.v3.book.ui.day;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.day.BaseDayPage;
import com.melvario.yomemory.common.book.ui.day.DayNativeEditorPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.v3.book.BookPage;

import org.melvario.model.MutableObject;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

/**
 * Native editor page of a book day.
 */
public class DayNativeEditorPageV3 extends DayNativeEditorPage {

    public DayNativeEditorPageV3() {
        super();
        // Turns animation off here; both structured pages turn it on.
        setAnimationEnabled(false);
    }

    @Override
    @NonNull
    public StatefulModel createModel(Uri argument) {
        return createLoader(argument);
    }

    @Override
    public ModelHost createMvcView() {
        return createEditorAdapter();
    }

    @Override
    @NonNull
    public String getPageName() {
        return "DayNativeEditorV3";
    }

    @NonNull
    public BaseDayPage.EditableDayPage<BookPage> createLoader(Uri argument) {
        // The tag cache is obtained through TagCache.forController(this) and passed to the day
        // model along with the URI.
        return new BaseDayPage.EditableDayPage<>(argument, TagCache.forController(this));
    }

    public DayNativeEditorAdapter createEditorAdapter() {
        return new DayNativeEditorAdapter(this);
    }

    @Override
    @NonNull
    public MutableObject.MutableObjectHolder getObject() {
        // The mutable object exposed to the base page is the day's BookPage.
        return getPage();
    }

    @NonNull
    public BookPage getPage() {
        // Casts the model created by createModel, so it holds only once that model exists and its
        // page is a BookPage.
        return (BookPage) ((BaseDayPage.EditableDayPage) getModel()).getPage();
    }
}
