/*
 * Editing screen for a position. It reuses the viewer view but inflates its own layout with
 * latitude, longitude and altitude fields, and it switches between a read-only address box and an
 * input box according to the model's edit mode. Each model event refreshes the map controls, runs
 * first-show handling while the model still reports a first show, clears changes on loadable
 * models, and then rewrites the text and layout. Clicks are dispatched by view id to toggle edit
 * mode, open the page's edit menu, or call the page's releaseView.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.map.MapControlsPresenter;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.UpdatePolicy;
import com.melvario.yomemory.common.marker.MarkerRenderer;

import java.util.List;

import org.melvario.location.GeoMath;
import org.melvario.location.Position3D;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.Model.BaseEvent;

class PositionEditorView<M extends PositionModel> extends PositionViewerView<M> {

    private TextView latitudeView;
    private TextView longitudeView;
    private TextView altitudeView;

    private View addressBoxView;
    private TextView addressTextView;
    private TextView addressEditView;

    private View inputBox;
    private ImageView editButton;

    private final ClickHandler clickHandler = new ClickHandler();
    private View centerView;

    PositionEditorView(@NonNull final PositionEditorPage<M, ?> page) {
        super(page);
        // Map controls in the editor have updates disabled, are never locked, offer no locate or
        // location, and list no books. Their buttons go into location_editor_button_box, and
        // page.mapBox serves as the map layer.
        mapHelper = new MapControlsPresenter(this, new MapControlsPresenter.Delegate() {
            @Override
            @NonNull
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
            @Nullable
            public ProviderLocation getLocation(boolean lastKnown) {
                return null;
            }

            @Override
            public int getLayerIndex() {
                return R.id.location_editor_button_box;
            }

            @Override
            @Nullable
            public MapTangramFragment getLayer() {
                return page.mapBox;
            }

            @Override
            @Nullable
            public List<EncryptedBook> getBooks() {
                return null;
            }

            @Override
            public void onMenuClick() {

            }
        });
    }

    /**
     * The editor's own presenter; the viewer's presenter field is private, so this class attaches
     * and refreshes its own instead.
     */
    private final MapControlsPresenter mapHelper;

    @Override
    public void onDestroyView() {
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {

        // Inflated with a null parent, so the layout_* attributes on the layout's root are not
        // applied.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.location_editor_page, null);

        centerView = v.findViewById(R.id.location_editor_center);
        inputBox = v.findViewById(R.id.location_editor_input_box);
        latitudeView = (TextView) v.findViewById(R.id.location_attribute_latitude);
        longitudeView = (TextView) v.findViewById(R.id.location_attribute_longitude);
        altitudeView = (TextView) v.findViewById(R.id.location_attribute_altitude);

        // All three clickable views share one ClickHandler, which tells them apart by view id.
        altitudeView.setOnClickListener(clickHandler);

        addressBoxView = findView(v, R.id.location_attribute_address_view_box);
        addressTextView = (TextView) findView(v, R.id.location_attribute_address_view);
        addressEditView = (TextView) findView(v, R.id.location_attribute_address_edit);

        addressEditView.setOnClickListener(clickHandler);

        editButton = (ImageView) v.findViewById(R.id.location_editor_begin_edit_btn);
        v.findViewById(R.id.location_editor_begin_edit_box).setOnClickListener(clickHandler);

        // Attaches the presenter to the freshly inflated layout; refresh calls in onModelEvent act
        // on this view tree.
        mapHelper.attach(v);

        return v;
    }

    @Override
    public void onModelEvent(BaseEvent event) {
        final PositionEditorPage page = getOwner();
        // Events that arrive after the owning page is gone are ignored.
        if (page == null) return;

        final PositionModel model = getModel();

        mapHelper.refresh();

        final Position3D newPosition = model.getNewPosition();

        // onFirstShow already calls refreshView, and onUpdate at the end calls it again, so the
        // first event refreshes the view twice.
        if (model.isFirstShow()) {
            onFirstShow();
        }

        // On loadable models the change flags are cleared before the fields below read
        // newPosition.
        if (model.isLoadable()) {
            model.clearChanges();
        }

        // refreshView, reached through onUpdate at the end of this method, sets these same texts
        // again together with the visibility changes.
        if (model.isEditMode()) {
            latitudeView.setText(GeoMath.format(newPosition.getLatitude()));
            longitudeView.setText(GeoMath.format(newPosition.getLongitude()));
            altitudeView.setText(GeoMath.format(newPosition.getAltitude()));
            addressEditView.setText(newPosition.getAddress());
        } else {
            addressTextView.setText(newPosition.getAddress());
        }

        onUpdate();
    }

    @Override
    protected void onFirstShow() {
        final M myModel = getModel();

        refreshView();

        myModel.markShown();
    }

    @Override
    protected void onUpdate() {
        refreshView();
    }

    private void refreshView() {
        final PositionEditorPage page = getOwner();
        if (page == null) return;

        final M myModel = getModel();

        final Position3D position = myModel.getNewPosition();


        final boolean editMode = myModel.isEditMode();
        if (editMode) {
            addressBoxView.setVisibility(View.GONE);
            inputBox.setVisibility(View.VISIBLE);

            editButton.setImageResource(R.drawable.ic_done_white_48dp);

            latitudeView.setText(GeoMath.format(position.getLatitude()));
            longitudeView.setText(GeoMath.format(position.getLongitude()));
            altitudeView.setText(GeoMath.format(position.getAltitude()));

            addressEditView.setText(position.getAddress());
        } else {
            addressBoxView.setVisibility(View.VISIBLE);
            inputBox.setVisibility(View.GONE);

            editButton.setImageResource(R.drawable.ic_edit_location_white_48dp);

            addressTextView.setText(position.getAddress());
        }
        // Only applied when the layout params support margins.
        if (ViewGroup.MarginLayoutParams.class.isInstance(centerView.getLayoutParams())) {
            final ViewGroup.MarginLayoutParams centerLayoutParams = (ViewGroup.MarginLayoutParams) centerView.getLayoutParams();
            final Resources resources = YomApp.getApp().getResources();
            // Shifts the center view up by half the marker anchor's y value, converted to pixels.
            // For example, anchor y 48 at density 2 gives -(48 / 2) * 2 = -48 px.
            centerLayoutParams.topMargin = (int) (- (MarkerRenderer.markerAnchor.y / 2f) * resources.getDisplayMetrics().density);
            centerView.setLayoutParams(centerLayoutParams);
        }
    }

    /**
     * cancel is true when leaving edit mode. The model flag flips before the owner check, so it
     * changes even when no page is attached. Leaving edit mode calls cancelEditing on the page,
     * and entering refreshes the menu.
     */
    private void toggleEditMode() {
        final PositionModel model = getModel();
        final boolean cancel = model.isEditMode();

        model.setEditMode(!cancel);

        final PositionEditorPage page = getOwner();
        if (page == null) return;

        if (cancel) {
            page.cancelEditing();
        } else {
            page.refreshMenu();
        }

        refreshView();

    }

    /**
     * Clicks are dropped once the page is gone, and ids not listed below do nothing.
     */
    private class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final PositionEditorPage page = getOwner();
            if (page == null) return;

            switch (v.getId()) {
                case R.id.location_editor_begin_edit_box:
                    toggleEditMode();
                    break;
                case R.id.location_attribute_altitude:
                    page.showEditMenu(v);
                    break;
                case R.id.location_attribute_address_edit:
                    page.releaseView();
                    break;
            }
        }
    }
}
