/*
 * Structured viewer page of a book day. createModel builds a FlingBorderDayPage, and createMvcView
 * renders it through DayStructViewerV3. When the day loads, applyTags loads page extras. For
 * dynamic-object content it collects references and reference groups into the same-day data. It
 * then stores the objects near the photos, same-day objects and track data. Neither onDayLoaded
 * nor applyTags calls super.onDayLoaded, unlike the editor page.
 */
package com.melvario.yomemory.v3.book.ui.day;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.day.DayPageLoader;
import com.melvario.yomemory.common.book.ui.day.DayStructViewerPage;
import com.melvario.yomemory.common.book.ui.day.FlingBorderDayPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailLoader;
import com.melvario.yomemory.v3.book.BookPage;
import com.melvario.yomemory.v3.book.page.BookContext;

import java.util.Collections;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class DayStructViewerPageV3 extends DayStructViewerPage {

    public DayStructViewerPageV3() {
        super();
        // Animation is on, as on the structured editor page.
        setAnimationEnabled(true);
    }

    @Override
    @NonNull
    public String getPageName() {
        return "DayStructViewerV3";
    }

    @NonNull
    @Override
    public StatefulModel createModel(Uri argument) {
        return createLoader(argument);
    }

    @NonNull
    public final FlingBorderDayPage<BookPage> createLoader(Uri arguments) {
        // Because this method is final, the model is always a FlingBorderDayPage, which applyTags
        // casts to.
        return new FlingBorderDayPage<>(arguments, TagCache.forController(this));
    }

    @Override
    public ModelHost createMvcView() {
        return createStructViewer();
    }

    public DayStructViewerV3 createStructViewer() {
        return new DayStructViewerV3(this);
    }

    @Override
    protected void onDayLoaded(@NonNull final BookAccessor book) {
        // The book must be a BookContext, or this cast throws.
        applyTags((BookContext) book);
    }

    protected final void applyTags(@NonNull BookContext book) {
        // This cast holds because createLoader is final and always returns a FlingBorderDayPage.
        final FlingBorderDayPage<BookPage> day = (FlingBorderDayPage<BookPage>) getModel();
        // Extras are loaded before the content, photos and same-day data are read below.
        new DayPageLoader<BookPage, BookContext>().loadPageExtras(book, day);
        final TagDetailLoader detailLoader = new TagDetailLoader();
        final MutableObject.MutableObjectHolder content = day.getPage().getContent();
        if (DynamicObject.class.isInstance(content)) {
            final TagCache objectCache = day.objectCache;
            final DynamicObject object = (DynamicObject) content;
            detailLoader.collectReferences(day, book.getDbManager(), object, objectCache);
            // Reference groups replace the same-day objects before the nearby lookup reads them.
            day.getSameDay().updateObjects(detailLoader.collectReferenceGroups(day, book.getDbManager(), object, objectCache));
        }
        // The result is stored on the model, and the base page's own onDayLoaded is not called
        // afterwards.
        day.setSameBoundObjects(detailLoader.collectNearbyAround(book, day.objectCache, day
                .getDocument().getPhotos(), day.getSameDay().getSameDayObjects(), Collections.singletonList(day
                .getTrackOptions().getData())));
    }
}
