/*
 * Single-book nearby map page. Locating starts in loadData, or the toolbar's random entry picks a
 * location from the selected books' sample track data; both paths end in onLocateSucceeded. That
 * method queries the current book for photos, albums and tracks around the location and writes
 * them into NearbyBookModel. It then sets the status to NORMAL and has NearbyMapHelper refill the
 * map before the base page handles the success.
 */
package com.melvario.yomemory.common.nearby;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SampleTrackData;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.ui.map.tag.SingleBookTagMapPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailLoader;
import com.melvario.yomemory.common.map.position.MapBound.MapBoundBuilder;

import java.util.List;

import org.melvario.location.GeoPoint2;
import org.melvario.location.GeoMath;
import org.melvario.location.ProviderLocation;
import org.melvario.model.MapEntry;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class NearbyInBookPage extends SingleBookTagMapPage {

    @NonNull
    private final NearbyMapHelper helper = new NearbyMapHelper(this);

    @NonNull
    @Override
    public StatefulModel createModel(@Nullable final Uri uri) {
        return this.createBookModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return this.createAdapter();
    }

    /**
     * Get the presenter.
     *
     * @return NearbyBookAdapter.
     */
    @NonNull
    public NearbyBookAdapter createAdapter() {
        return new NearbyBookAdapter(this);
    }

    /**
     * Get the status bean.
     *
     * @param uri Uri path.
     * @return NearbyBookModel.
     */
    @NonNull
    public NearbyBookModel createBookModel(@Nullable final Uri uri) {
        return new NearbyBookModel(uri, TagCache.forController(this));
    }

    @Override
    protected void loadData() {
        super.loadData();
        this.startLocation("INIT", true);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        final Menu menu = toolbar.getMenu();
        // The menu is cleared before inflating, so repeated calls do not stack duplicate items.
        menu.clear();
        toolbar.inflateMenu(R.menu.nearby_menu);
        toolbar.setTitle(R.string.nearby_title);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Only the random entry is consumed; returning false leaves any other item to
                // other handlers.
                if (item.getItemId() != R.id.menu_random) {
                    return false;
                }
                NearbyInBookPage.this.pickRandomLocation();
                return true;
            }
        });
        return true;
    }

    private ProviderLocation pickRandomLocation() {
        // Locating is paused and the model's locating flag cleared before the picked location is
        // stored and handled as a manual success on the calling thread.
        this.pauseLocating();
        final NearbyBookModel model = (NearbyBookModel) this.getModel();
        final List<ProviderLocation> locations = SampleTrackData.collectLocations(
                model.getPickState().getSelection().getSelectedBooks());
        // Math.random() is below 1, so the index stays in range: with 5 locations and 0.73 the
        // index is (int) 3.65 = 3. At least one location is needed.
        final ProviderLocation randomLocation = locations.get(
                (int) (locations.size() * Math.random()));
        model.setLocating(false);
        model.setLocation(randomLocation);
        this.onLocateSucceeded("MANUAL");
        this.notifyChange("justLooking");
        return randomLocation;
    }

    @Override
    protected void onLocateSucceeded(@Nullable final Object payload) {
        final NearbyBookModel model = (NearbyBookModel) this.getModel();
        final BookAccessor accessor;
        try {
            accessor = this.getBook();
        } catch (final BookException ignore) {
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            this.notifyChange("onLocateSuccess");
            return;
        }
        final TagDetailLoader loader = new TagDetailLoader();
        // One span, derived from the location and 100000, is shared by all three queries, so
        // photos, albums and tracks cover the same area.
        final double diff = GeoMath.metersToLongitudeDegrees(model.getLocation(), 100000);
        model.applyTagResults(loader.findPhotosNear(accessor, model.getLocation(), diff),
                loader.collectNearbyAlbums(accessor, model.objectCache, (GeoPoint2) model.getLocation(), diff),
                loader.findTracksNear(accessor, model.getLocation(), diff));
        this.collectPages(model.getPickState().getTagFilter().getSelectedTag());
        // The status must be NORMAL before releaseView, because NearbyMapHelper.fillMap returns
        // null for any other status and the map would stay unfilled.
        model.setStatus(Model.LoadState.NORMAL);
        model.markChanged(256);

        this.releaseView();
        super.onLocateSucceeded(payload);
    }

    @Nullable
    @Override
    public MapBoundBuilder releaseView() {
        final MapEntry<Boolean, MapBoundBuilder> result = this.helper.fillMap(
                this.getMapBox());
        // Null means nothing can be shown: the status is not NORMAL, the location is unusable or
        // there is no map box.
        if (result == null) {
            return null;
        }
        // false: the map was not refilled, let the base page handle it
        if (!result.getKey()) {
            return super.releaseView();
        }
        return result.getValue();
    }

    @Override
    @NonNull
    public String getPageName() {
        return "NearbyInBook";
    }
}
