/*
 * Chooses and builds the fragment shown as a book's home, and keeps the chosen home link in the
 * book's settings. loadBook reads the stored link into the model and drops it unless it resolves
 * to a page link or an opened-book link. getCurrentFragment then routes to a pick page, to the
 * stored page, or to the default home fragment. isReadyToShow writes the model's link back and
 * saves the settings. The default home fragment is built once and cached, so later calls return
 * that same instance.
 */
package com.melvario.yomemory.common.book.ui.book.home;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.ResolvedUrl;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookHolder;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.style.BookSettings;
import com.melvario.yomemory.common.book.ui.BookPageFactory;
import com.melvario.yomemory.common.book.ui.book.BookHome;
import com.melvario.yomemory.common.book.ui.book.info.BookFrontCoverInfo;
import com.melvario.yomemory.common.book.ui.book.info.BookFrontCoverPage;
import com.melvario.yomemory.v3.book.page.BookContext;
import com.melvario.yomemory.v3.book.page.BookContextFactory;

import org.melvario.model.MutableObject;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelProvider;

public class BookHomeFragmentFactory
        <M extends BookHome, CTRL extends BookHolder & ModelProvider<M>> {
    /**
     * Cached default home fragment; set on the first getHomeFragment call and never reset here.
     */
    private FragmentController fragment;
    @NonNull
    private final CTRL controller;

    public BookHomeFragmentFactory(@NonNull final CTRL controller) {this.controller = controller;}

    /**
     * Returns false without saving when the model is not Flagged or the book is not a BookContext;
     * otherwise it returns true only when saveBookConfig returns null.
     */
    public boolean isReadyToShow() {
        final M model = controller.getModel();
        if (!(Flagged.class.isInstance(model))) {
            return false;
        }
        final BookAccessor accessor = model.getBook();
        if (!BookContext.class.isInstance(accessor)) {
            return false;
        }
        final BookContext book = (BookContext) accessor;
        BookSettings config = book.getMetadata();
        if (config == null) {
            // A book with no settings gets a fresh BookSettings attached first, so the home link
            // always has somewhere to be written.
            config = new BookSettings();
            book.setConfig(config);
        }
        final ResolvedUrl homeUrl = model.getHomeUrl();
        // A null home link is stored as null, which clears any earlier home page.
        config.setBookHomePage(homeUrl == null ? null : homeUrl.uri.toString());
        return ((BookContextFactory) book.getStore()).saveBookConfig(book.getBook(), config) == null;
    }

    public void loadBook() {
        final M model = controller.getModel();
        final BookAccessor accessor = model.getBook();
        // Books before format 3 keep no config, so no home page: they show the default home.
        final BookSettings config = BookContext.class.isInstance(accessor)
                ? ((BookContext) accessor).getMetadata() : null;
        // Example: a stored link that resolves to a page link becomes the model's home. One that
        // resolves to anything else is cleared from both model and settings, in memory only, since
        // nothing is saved here.
        if (config != null && config.getBookHomePage() != null) {
            final String homeUrl = config.getBookHomePage();
            final ResolvedUrl url = ResolvedUrl.resolve(controller, Uri.parse(homeUrl), false);
            if (!isPickUrl(url)) {
                model.setHomeUrl(null);
                config.setBookHomePage(null);
            }
            else {
                model.setHomeUrl(url);
            }
        }
        // Set on every path, including books with no settings or no stored home page.
        model.setStatus(Model.LoadState.NORMAL);
    }

    @Nullable
    public Fragment getCurrentFragment() {
        final ResolvedUrl homeUrl = controller.getModel().getHomeUrl();
        if (ResolvedUrl.PageUrl.class.isInstance(homeUrl)) {
            return newPickFragment(((ResolvedUrl.PageUrl) homeUrl).pageAction);
        }
        if (ResolvedUrl.BookResolvedUrl.BookUrlOpened.class.isInstance(homeUrl)) {
            return createStoredPage();
        }
        return getHomeFragment();
    }

    @NonNull
    public Fragment getHomeFragment() {
        final EncryptedBook book = controller.getModel().getEncryptedBook();
        if (fragment == null) {
            // Example: format version 3 or lower gets the map page, and version 4 or higher gets
            // the front-cover page. The version only matters while nothing is cached.
            if (book.getFormatVersion() <= 3) {
                fragment = new BookHomeMapPage();
                fragment.setArguments(fragment.createModelArguments(controller,
                                                                    new BookHomeMapModel(true, book.getSequence())));
            }
            else {
                fragment = new BookFrontCoverPage();
                fragment.setArguments(fragment.createModelArguments(controller,
                                                                    new BookFrontCoverInfo(true, book)));
            }
        }
        return fragment;
    }

    /**
     * A Flagged model gets an editable pick page with the link preselected. Any other model gets
     * the fragment FragmentFactory builds for the link, with the book id passed under "book".
     */
    private Fragment newPickFragment(@NonNull final String pickUrl) {
        final M model = controller.getModel();
        if (Flagged.class.isInstance(model)) {
            final BookHomePickPage page = new BookHomePickPage();
            final BookHomePickController pickModel = new BookHomePickController(true, model.getBookId());
            pickModel.setPickedItem(pickUrl, true);
            page.setArguments(page.createModelArguments(controller, pickModel));
            return page;
        }
        else {
            final Bundle args = new Bundle();
            args.putLong("book", model.getBookId());
            return FragmentFactory.createControllerFromBundle(controller, pickUrl, args);
        }
    }

    @Nullable
    private Fragment createStoredPage() {
        final M model = controller.getModel();
        final boolean modifiable = Flagged.class.isInstance(model);
        final BookAccessor book = model.getBook();
        // The stored home is the page with id 1; when it is absent the caller gets null instead of
        // a fragment.
        final BookPage page = book.getBookConfig().getPageBook().findById(1L);
        if (page == null)
            return null;
        final DocumentBook documentBook = book.getPageStore().findPageByPage(page);
        return BookPageFactory.createDocumentPage(controller, book, page, documentBook, modifiable);
    }

    /**
     * Accepts the same two link kinds that getCurrentFragment sends away from the default home;
     * null gives false.
     */
    public boolean isPickUrl(final ResolvedUrl url) {
        return ResolvedUrl.PageUrl.class.isInstance(url) ||
               ResolvedUrl.BookResolvedUrl.BookUrlOpened.class.isInstance(url);
    }
}
