/*
 * Structured editor page of a book day. createModel builds an EditableDayPage, and createMvcView
 * renders it through DayStructEditorBody. When the base page reports the day loaded, applyTags
 * loads page extras. For dynamic-object content it also collects references and reference groups
 * into the same-day data. It then stores the objects near the photos, same-day objects and track
 * data, and only after that passes the load on to the base class.
 */
package com.melvario.yomemory.v3.book.ui.day;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.day.BaseDayPage;
import com.melvario.yomemory.common.book.ui.day.DayPageLoader;
import com.melvario.yomemory.common.book.ui.day.DayStructEditorPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailLoader;
import com.melvario.yomemory.v3.book.BookPage;
import com.melvario.yomemory.v3.book.page.BookContext;

import java.util.Collections;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

/**
 * Structured editor page of a book day.
 */
public class DayStructEditorPageV3 extends DayStructEditorPage {

    public DayStructEditorPageV3() {
        super();
        // Animation is turned on here; the native editor turns it off.
        setAnimationEnabled(true);
    }

    @Override
    @NonNull
    public String getPageName() {
        return "DayStructEditorV3";
    }

    @Override
    @NonNull
    public StatefulModel createModel(Uri argument) {
        return createLoader(argument);
    }

    @NonNull
    public BaseDayPage.EditableDayPage<BookPage> createLoader(Uri argument) {
        // Each page gets a tag cache tied to this controller, and the day model exposes it as
        // objectCache.
        return new BaseDayPage.EditableDayPage<>(argument, TagCache.forController(this));
    }

    @Override
    public ModelHost createMvcView() {
        return createStructEditor();
    }

    public DayStructEditorBody createStructEditor() {
        return new DayStructEditorBody(this);
    }

    @Override
    protected void onDayLoaded(@NonNull final BookAccessor book) {
        // The book must be a BookContext; any other BookAccessor fails this cast.
        applyTags((BookContext) book);
    }

    protected void applyTags(@NonNull BookContext book) {
        // The model is read through the BaseDayPage type, which the EditableDayPage from
        // createLoader satisfies.
        final BaseDayPage<BookPage> day = (BaseDayPage<BookPage>) getModel();
        // Page extras are loaded first, so the content and document read below reflect them.
        new DayPageLoader<BookPage, BookContext>().loadPageExtras(book, day);
        final TagDetailLoader detailLoader = new TagDetailLoader();
        final MutableObject.MutableObjectHolder content = day.getPage().getContent();
        // Only dynamic-object content has references to collect; for other content the same-day
        // data is left as it was.
        if (DynamicObject.class.isInstance(content)) {
            final DynamicObject object = (DynamicObject) content;
            final TagCache objectCache = day.objectCache;
            detailLoader.collectReferences(day, book.getDbManager(), object, objectCache);
            // The collected groups replace the same-day objects before the nearby lookup below
            // reads them, so this step must stay ahead of it.
            day.getSameDay().updateObjects(detailLoader.collectReferenceGroups(day, book.getDbManager(), object, objectCache));
        }
        // The nearby lookup combines the photos, the same-day objects and the day's track data,
        // which is wrapped as a one-element list.
        day.setSameBoundObjects(detailLoader.collectNearbyAround(book, day.objectCache, day
                .getDocument().getPhotos(), day.getSameDay().getSameDayObjects(), Collections.singletonList(day
                .getTrackOptions().getData())));
        // The base handling runs only after every extra is stored on the model.
        super.onDayLoaded(book);
    }

    @Override
    @NonNull
    public MutableObject.MutableObjectHolder getObject() {
        return getPage();
    }

    @NonNull
    public BookPage getPage() {
        // Casts the model from createLoader, which must already exist and hold a BookPage.
        return (BookPage) ((BaseDayPage.EditableDayPage) getModel()).getPage();
    }
}
