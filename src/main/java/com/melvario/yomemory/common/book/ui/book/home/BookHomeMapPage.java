/*
 * Controller page for the map-style book home. Loading fills the model with a GPS flag from the
 * book config, a tour diary flag for PageTypeV3 stores and the cover image path, then notifies the
 * view. Clicks reach dispatchAction either as a numeric action code, mapped to one of six open
 * methods, or as anything else, which is treated as a URI string. All open methods except the day
 * map start a named page with the book id in a bundle under "book".
 */
package com.melvario.yomemory.common.book.ui.book.home;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.ui.book.map.DayMapPage;
import com.melvario.yomemory.v3.book.page.PageTypeV3;

import java.io.File;

import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.util.ObjectUtils;

public class BookHomeMapPage extends AbsBookHomePage {
    /*
     * ----------------------------------------------------------------------- Model/View
     * -----------------------------------------------------------------------
     */
    @Override
    @NonNull
    public StatefulModel createModel(Uri uri) {
        return newModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return newView();
    }

    @NonNull
    public BookHomeMapModel newModel(Uri uri) {
        return new BookHomeMapModel(uri);
    }

    public BookHomeMapView newView() {
        return new BookHomeMapView(this);
    }

    /*
     * ----------------------------------------------------------------------- Load Data
     * -----------------------------------------------------------------------
     */

    @Override
    protected void loadData() {
        // Everything is read from the model's book, so the model must exist before loading.
        BookHomeMapModel model = (BookHomeMapModel) this.getControllerModel();
        BookAccessor book = model.getBook();
        PageType pageType = book.getPageStore();
        // existGps comes from isSyncNeeded on the book config and decides whether the map box is
        // shown.
        model.existGps = BookHelper.isSyncNeeded(book.getBookConfig());
        // The tour diary flag is set only for PageTypeV3 stores, whose diary pages are dated by a
        // Time addon. Otherwise it keeps its earlier value, which starts as false.
        if (PageTypeV3.class.isInstance(pageType)) {
            PageTypeV3 page = ((PageTypeV3) pageType);
            // True only when the page info exists and has a parent.
            model.existTourDairy = page.getInfo() != null && page.getInfo().parent != null;
        }
        File frontCover = BookFileUtil.getCoverImageFile((Book) book.getBook());
        // A cover counts only if the file exists and is non-empty; otherwise the path is cleared,
        // so a stale path does not survive a reload.
        if (frontCover != null && frontCover.exists() && frontCover.length() > 0) {
            model.frontCoverFile = frontCover.getAbsolutePath();
        } else {
            model.frontCoverFile = null;
        }
        model.setStatus(Model.LoadState.NORMAL);
        this.notifyChange("loadData");
    }

    /*
     * ----------------------------------------------------------------------- Toolbar
     * -----------------------------------------------------------------------
     */
    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        return false;
    }

    /*
     * ----------------------------------------------------------------------- Config
     * -----------------------------------------------------------------------
     */
    @Override
    @NonNull
    public String getPageName() {
        return "BookHomeMap";
    }

    /*
     * ----------------------------------------------------------------------- Action
     * -----------------------------------------------------------------------
     */

    boolean dispatchAction(Object action) {
        // toLong falls back to -1, which this method takes to mean a URL; a numeric code such as 2
        // goes to the switch instead, and a real value of -1 would also be treated as a URL.
        long resId = ObjectUtils.toLong(action, -1L);
        if (-1 == resId) {
            // String.valueOf turns a null action into "null", which is then parsed as a URI.
            String url = String.valueOf(action);
            return FragmentFactory.handleUriDefault(this, this.getHostActivity(),
                    Uri.parse(url));
        }
        // The int cast is exact for codes 1 to 6; unknown codes return false, so the caller knows
        // nothing was handled.
        switch ((int) resId) {
            case BookHomeMapModel.PHOTO_MAP:
                this.openPhotoMap();
                break;
            case BookHomeMapModel.DAY_MAP:
                this.openDayMap();
                break;
            case BookHomeMapModel.NEARBY:
                this.openNearby();
                break;
            case BookHomeMapModel.TAG_MAP:
                this.openTagMap();
                break;
            case BookHomeMapModel.SEARCH:
                this.openClientSearch();
                break;
            case BookHomeMapModel.CONFIG:
                this.openConfig();
                break;
            default:
                return false;
        }
        return true;
    }

    void openClientSearch() {
        Bundle bundle = new Bundle();
        // Each launcher puts the book id under "book" and names its target page with a string key.
        bundle.putLong("book", ((BookHomeMapModel) this.getControllerModel()).getBookId());
        FragmentFactory.startPageFromFragment(this, "client_search",
                bundle);
    }

    void openPhotoMap() {
        Bundle bundle = new Bundle();
        bundle.putLong("book", ((BookHomeMapModel) this.getControllerModel()).getBookId());
        FragmentFactory.startPageFromFragment(this, "photo_map_in_book",
                bundle);
    }

    void openDayMap() {
        // The day map is the one action opened through DayMapPage.launch instead of a bundle.
        DayMapPage.launch(this, ((BookHomeMapModel) this.getControllerModel()).getBookId());
    }

    void openTagMap() {
        Bundle bundle = new Bundle();
        bundle.putLong("book", ((BookHomeMapModel) this.getControllerModel()).getBookId());
        FragmentFactory.startPageFromFragment(this, "tag_map_in_book",
                bundle);
    }

    void openNearby() {
        Bundle bundle = new Bundle();
        bundle.putLong("book", ((BookHomeMapModel) this.getControllerModel()).getBookId());
        FragmentFactory.startPageFromFragment(this, "nearby_in_book",
                bundle);
    }

    void openConfig() {
        Bundle bundle = new Bundle();
        bundle.putLong("book", ((BookHomeMapModel) this.getControllerModel()).getBookId());
        FragmentFactory.startPageFromFragment(this, "config",
                bundle);
    }

}
