/*
 * Specializes the GPS object info editor for tracks. Edits go to the book's track object table and
 * points come from the track data table, and both are looked up from the book on each call. The
 * page sets the toolbar title and menu, where the elevation fix item calls openElevationFix. When
 * the basic info changes, it retitles the toolbar with the track's name.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.GpsDataAccess;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.gps.TrackTableManager;
import com.melvario.yomemory.common.book.ui.gps.GpsObjBasicInfoEditPage;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class TrackInfoEditPage extends GpsObjBasicInfoEditPage {

    @Override
    @NonNull
    public StatefulModel createModel(final Uri uri) {
        return newModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createInfoView();
    }

    @Override
    @NonNull
    public TrackTableManager getEditSource() {
        return getTrackBook();
    }

    @Override
    @NonNull
    public GpsDataAccess getPointSource() {
        return getTrackData();
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        toolbar.setTitle(getContext().getString(R.string.track_edit_title));
        // Clearing first keeps a repeated call from adding the menu items twice, since inflateMenu
        // adds to the existing menu.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.track_edit_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Only the elevation fix item is consumed; returning false for any other item
                // leaves it unhandled here.
                switch (item.getItemId()) {
                    case R.id.menu_ele_fix:
                        openElevationFix();
                        return true;
                    default:
                        return false;
                }

            }
        });
        return true;
    }

    @Override
    protected void onBasicInfoChanged() {
        final Toolbar toolbar = getToolbar();
        // The title is left as it is while there is no toolbar or no target info yet. Otherwise it
        // becomes the edit title, a colon and the track name, for example "title:Morning walk".
        if (toolbar == null) {
            return;
        }
        final GpsItem item = ((TrackEditorModel)getModel()).getTargetInfo();
        if (item == null) {
            return;
        }
        toolbar.setTitle(getString(R.string.track_edit_title) + ":" + item.getName());
    }

    @NonNull
    public TrackEditorModel newModel(final Uri uri) {
        return new TrackEditorModel(uri);
    }

    public TrackInfoEditHelper createInfoView() {
        return new TrackInfoEditHelper(this);
    }

    @NonNull
    public TrackObjTableManager getTrackBook() {
        // Fetches the table from the current book on every call instead of caching it.
        return getBook().getBookConfig().getTable(TrackObjTableManager.class);
    }

    @NonNull
    public TrackDataTableManager getTrackData() {
        return getBook().getBookConfig().getTable(TrackDataTableManager.class);
    }

    @Override
    @NonNull
    public String getPageName() {
        return "TrackEdit";
    }

}
