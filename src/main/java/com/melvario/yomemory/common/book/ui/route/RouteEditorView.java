/*
 * Builds the map-editing layer of a route editor page: it inflates the edit layout, attaches a
 * MapControlsPresenter to it and opens the page's edit menu when the edit button is tapped. The
 * presenter is set up with a delegate that supplies no books and no location, reports the DISABLE
 * update policy and no lock or locate, and uses the page's mapBox fragment as its layer. A model
 * event only refreshes the presenter, and only while an owning page is present.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.map.MapControlsPresenter;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.UpdatePolicy;

import java.util.List;

import org.melvario.location.ProviderLocation;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;

public class RouteEditorView extends FragmentView<RouteTagModel> {
    private final MapControlsPresenter mapHelper;
    private View editBox;
    private ImageView editButton;

    public RouteEditorView(@NonNull YoRouteEditorPage page) {
        super(page);
        // The anonymous delegate captures the constructor's page, so getLayer reads page.mapBox
        // each time it is called rather than once here; a null mapBox at that moment is returned
        // as is.
        this.mapHelper = new MapControlsPresenter(this, new MapControlsPresenter.Delegate() {
            @Nullable
            @Override
            public List<EncryptedBook> getBooks() {
                return null;
            }

            @Nullable
            @Override
            public ProviderLocation getLocation(boolean withTrack) {
                return null;
            }

            @NonNull
            @Override
            public UpdatePolicy getMode() {
                return UpdatePolicy.DISABLE;
            }

            @Override
            public boolean isLocked() {
                return false;
            }

            @Override
            public boolean isLocateEnabled() {
                return false;
            }

            @Override
            public void onMenuClick() {
            }

            @Override
            public int getLayerIndex() {
                // The tag_route_button_box view id is what the presenter receives as its layer
                // index.
                return R.id.tag_route_button_box;
            }

            @Nullable
            @Override
            public MapTangramFragment getLayer() {
                return page.mapBox;
            }
        });
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup root) {
        // The passed root is not used: inflating with a null parent and attachToRoot false returns
        // a detached container.
        final ViewGroup container = (ViewGroup) inflater.inflate(R.layout.tag_route_edit, null, false);

        mapHelper.attach(container);
        editBox = (findView(container, R.id.tag_route_edit_box));
        editButton = findView(container, R.id.tag_route_edit_btn);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner is looked up at click time; when getOwner returns null the tap does
                // nothing.
                final YoRouteEditorPage page = (YoRouteEditorPage) getOwner();
                if (page == null) {
                    return;
                }
                // The edit box found during createView is handed to the page's menu, so the click
                // depends on createView having run.
                page.showEditMenu(editBox);
            }
        });
        return container;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        // The cast to YoRouteEditorPage matches the page type the constructor requires.
        YoRouteEditorPage owner = (YoRouteEditorPage) getOwner();
        if (owner == null) {
            return;
        }
        // Every model event with a live owner triggers a full presenter refresh, whatever the
        // event type.
        mapHelper.refresh();
    }

    @Override
    public void onDestroyView() {
    }
}
