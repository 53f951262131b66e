/*
 * Multi-book nearby map page. As in the single-book page, locating starts in loadData and the
 * toolbar can pick a random sample location. Here, though, onLocateSucceeded walks every selected
 * book: it gathers albums into one map keyed by book and class and adds each book's photos and
 * tracks. It then persists the model, builds layers and render data, and refills the map through
 * NearbyMapHelper. The random pick refreshes the panel on the main thread and runs the query on an
 * async thread.
 */
package com.melvario.yomemory.common.nearby;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SampleTrackData;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.ui.map.tag.MultiBookTagMapPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailLoader;
import com.melvario.yomemory.common.map.position.MapBound.MapBoundBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.melvario.location.GeoPoint2;
import org.melvario.location.GeoMath;
import org.melvario.location.ProviderLocation;
import org.melvario.model.DoubleKeyMap;
import org.melvario.model.DynamicObject;
import org.melvario.model.MapEntry;
import org.melvario.model.YoClass;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ThreadMode2;

public class NearbySearchMapPage extends MultiBookTagMapPage {

    @NonNull
    private final NearbyMapHelper helper = new NearbyMapHelper(this);

    @NonNull
    @Override
    public StatefulModel createModel(@Nullable final Uri uri) {
        return this.createSearchModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return this.createPresenter();
    }

    public NearbySearchAdapter createPresenter() {
        return new NearbySearchAdapter(this);
    }

    /**
     * Get the status bean.
     *
     * @param uri Uri path.
     * @return NearbySearchModel.
     */
    @NonNull
    public NearbySearchModel createSearchModel(@Nullable final Uri uri) {
        return new NearbySearchModel(uri, TagCache.forController(this));
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final android.support.v7.widget.Toolbar toolbar) {
        final Menu menu = toolbar.getMenu();
        // The menu is cleared first so repeated menu creation does not duplicate items; only the
        // random entry is consumed below.
        menu.clear();
        toolbar.inflateMenu(R.menu.nearby_menu);
        toolbar.setTitle(R.string.nearby_title);
        toolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                if (item.getItemId() != R.id.menu_random) {
                    return false;
                }
                NearbySearchMapPage.this.pickRandomLocation();
                return true;
            }
        });
        return true;
    }

    @Override
    protected void loadData() {
        super.loadData();
        this.startLocation("INIT", true);
    }

    private void pickRandomLocation() {
        this.pauseLocating();
        final NearbySearchAdapter adapter = (NearbySearchAdapter) this.getControllerView();
        // Without an attached presenter the panel refresh is skipped, but the location is still
        // picked.
        if (adapter != null) {
            UiUtil.runOnThread(this.getPageName() + ".justLooking()", ThreadMode2.MAIN,
                    new Runnable() {
                        @Override
                        public void run() {
                            adapter.refreshPanel();
                        }
                    });
        }
        final NearbySearchModel model = (NearbySearchModel) this.getModel();
        final List<ProviderLocation> locations = SampleTrackData.collectLocations(
                model.getPickState().getSelection().getSelectedBooks());
        final ProviderLocation randomLocation = locations.get(
                (int) (locations.size() * Math.random()));
        model.setLocating(false);
        // The location is stored on the calling thread before the async task starts, so
        // onLocateSucceeded reads it from the model.
        model.setLocation(randomLocation);
        UiUtil.runOnThread(this.getPageName() + ".justLooking()", ThreadMode2.ASYNC,
                new Runnable() {
                    @Override
                    public void run() {
                        NearbySearchMapPage.this.onLocateSucceeded("MANUAL");
                        NearbySearchMapPage.this.notifyChange("justLooking");
                    }
                });
    }

    @Override
    protected void onLocateSucceeded(@Nullable final Object payload) {
        final NearbySearchModel model = (NearbySearchModel) this.getModel();
        // Reset clears earlier results first, because the photos and tracks below are added book
        // by book rather than replaced.
        model.reset();
        final ProviderLocation location = model.getLocation();
        // collect tags of every book near the location
        final DoubleKeyMap<EncryptedBook, YoClass, List<DynamicObject>> dataMap = new DoubleKeyMap<>();
        for (final EncryptedBook book : model.getPickState().getSelection().getBooksById().values()) {
            final BookAccessor bookAccessor;
            try {
                // A book that fails to open is logged and skipped, and the others still
                // contribute. If every book fails, the model still ends NORMAL with empty data.
                bookAccessor = BookFactory.getBookContext(book);
            } catch (final BookException ignore) {
                LogUtil.warn("NearbySearchMap", "open book failed: " + book, ignore);
                continue;
            }
            final TagDetailLoader loader = new TagDetailLoader();
            // The same span, derived from the location and 100000, is used for each book, so every
            // book is searched over the same area.
            final double diff = GeoMath.metersToLongitudeDegrees(location, 100000);
            final Map<YoClass, List<DynamicObject>> tagMap =
                    loader.collectNearbyAlbums(bookAccessor,
                            model.objectCache, (GeoPoint2) location, diff);
            for (final Map.Entry<YoClass, List<DynamicObject>> entry : tagMap.entrySet()) {
                // Albums go into the double-key map under their own book, so classes from
                // different books stay separate.
                dataMap.put(book, entry.getKey(), entry.getValue());
            }
            model.addPhotos(book,
                    (Collection) loader.findPhotosNear(bookAccessor, location, diff));
            model.addTracks(book,
                    loader.findTracksNear(bookAccessor, location, diff));
        }
        model.setAllData(dataMap);
        model.persist();
        final Map<EncryptedBook, List<DynamicObject>> showList = this.collectPages(
                model.getPickState().getTagFilter().getSelectedTag());

        // The status goes to NORMAL before releaseView because fillMap returns null for any other
        // status.
        model.setStatus(Model.LoadState.NORMAL);
        model.markChanged(256);
        this.buildMapLayers(false);
        // The base createRenderData is called directly, which skips this class's override and its
        // extra persist; the model was already persisted above.
        super.createRenderData(showList);
        this.releaseView();
        super.onLocateSucceeded(payload);
    }

    @Override
    public com.melvario.yomemory.common.map.position.MapBound.MapBoundBuilder releaseView() {
        final MapEntry<Boolean, MapBoundBuilder> result = this.helper.fillMap(
                this.getMapBox());
        // Null means nothing was shown (model not NORMAL, unusable location or no map box), and
        // null is returned in that case.
        if (result == null) {
            return null;
        }
        // false: the map was not refilled, let the base page handle it
        if (!result.getKey()) {
            return super.releaseView();
        }
        return result.getValue();
    }

    /**
     * Persists the model on each render-data request that goes through this override, then
     * delegates to the base page.
     */
    @Nullable
    @Override
    protected com.melvario.yomemory.common.map.position.MapBound.MapBoundBuilder createRenderData(
            @Nullable final Map dataMap) {
        ((NearbySearchModel) this.getModel()).persist();
        return super.createRenderData(dataMap);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "NearbySearchMap";
    }
}
