/*
 * Builds and wires the floating map controls inside a host fragment's view. attach finds the
 * container and calls refresh, which discards earlier controls, inflates the button layout chosen
 * in settings, and fills its boxes with the lock, locate, ground and filter buttons plus a zoom
 * control. The Delegate's state decides which of these are shown or hidden. Clicks route back out:
 * locate asks the Delegate for a forced location off the UI thread, ground opens a map type dialog
 * whose result triggers another refresh, and filter calls onMenuClick.
 */
package com.melvario.yomemory.common.map;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.map.layer.base.MapTypePickDialog;
import com.melvario.yomemory.common.ui.MapZoomView;
import com.melvario.yomemory.common.ui.Ranged;

import java.util.List;

import org.melvario.location.ProviderLocation;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.UiUtil;
import org.melvario.util.ThreadMode2;

/**
 * map controls
 */
public class MapControlsPresenter {
    /**
     * Source of the owning controller and of view lookups; the owner can be null, so each entry
     * point checks it before use.
     */
    @NonNull
    final FragmentView<?> host;
    @NonNull
    final Delegate delegate;
    /**
     * Set only by attach; refresh uses it without a null check, so attach must run first.
     */
    private ViewGroup container;
    /**
     * Assigned only when the locate button is active; updateLocateIcon does nothing while this is
     * null.
     */
    private ImageView locateButton;
    /**
     * Created once on first need and kept across refreshes, then rebound to the newly inflated
     * lock icon each time.
     */
    private LockTab locateHelper;

    public MapControlsPresenter(@NonNull final FragmentView<?> host, @NonNull final Delegate delegate) {
        this.host = host;
        this.delegate = delegate;
    }

    public void attach(@NonNull final ViewGroup parent) {
        // The delegate's layer index is passed to findView as the lookup key within parent.
        container = (ViewGroup) host.findView(parent, delegate.getLayerIndex());
        refresh();
    }

    public void refresh() {
        @Nullable final FragmentController controller = (FragmentController) host.getOwner();
        if (controller == null) {
            return;
        }
        final StatefulModel model = controller.getModel();

        final LayoutInflater inflater = LayoutInflater.from(container.getContext());

        // Clears all earlier controls so each refresh rebuilds from scratch rather than stacking
        // layouts.
        container.removeAllViews();

        // The layout comes from the button style setting and must hold the box ids that MapButtons
        // looks up; it is inflated without a root and then sized to fill the container.
        container.addView(
                inflater.inflate(MapConfig.getButtonStyleConfig().getButtonLayout().getLayout(), null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView icon;
        View button;
        button = MapButtons.createLockButton(container);
        icon = (ImageView) host.findView(button, R.id.map_default_button_btn);
        // The lock button shows only when the model reports the inner view as shown; otherwise it
        // is made INVISIBLE, so it still takes up its space.
        if (model.isInnerShow()) {
            button.setVisibility(View.VISIBLE);
            if (locateHelper == null) {
                locateHelper = new LockTab(controller);
            }
            locateHelper.bindView(icon);
        } else {
            button.setVisibility(View.INVISIBLE);
        }

        button = MapButtons.createLocateButton(container);
        // In DISABLE mode the locate button is hidden and no click handler or locateButton
        // reference is set up.
        if (UpdatePolicy.DISABLE == delegate.getMode()) {
            button.setVisibility(View.INVISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
            locateButton = (ImageView) host.findView(button, R.id.map_default_button_btn);
            locateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    @Nullable final FragmentController controller = (FragmentController) host.getOwner();
                    if (controller == null) {
                        return;
                    }
                    // Permission is checked on the click thread before any background work, so a
                    // missing permission ends with a toast and no location request.
                    if (MapJumper.lacksLocationPermission(controller.getContext())) {
                        UiUtil.showToast(R.string.location_permission_not_granted);
                        return;
                    }
                    UiUtil.runOnThread(controller.getName(), ThreadMode2.ASYNC, new Runnable() {
                        @Override
                        public void run() {
                            // The owner is checked again on the background thread because the
                            // fragment may have gone away between the click and this run.
                            if (host.getOwner() == null) {
                                return;
                            }
                            delegate.getLocation(true);
                        }
                    });
                }
            });
            // Brings the new locate icon in line with the current lock state right after it is
            // inflated.
            updateLocateIcon();
        }

        button = MapButtons.createGroundButton(container);
        host.findView(button, R.id.map_default_button_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showMapTypePicker();
            }
        });

        button = MapButtons.createFilterButton(container);
        // Whether the filter button is shown is decided by isLocateEnabled; when hidden, it gets
        // no click handler.
        if (!delegate.isLocateEnabled()) {
            button.setVisibility(View.INVISIBLE);
        } else {
            host.findView(button, R.id.map_default_button_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    delegate.onMenuClick();
                }
            });
        }

        final ViewGroup zoomBox = (ViewGroup) host.findView(container, R.id.map_common_zoom_box);
        final MapTangramFragment v = delegate.getLayer();
        // The zoom control is wired only when the chosen layout has a zoom box and the delegate
        // has a layer; the layer's content view is cast to Ranged, so it must implement that type.
        if (zoomBox != null && v != null) {
            zoomBox.removeAllViews();
            v.getContentView().setZoomListener(
                    MapZoomView.create((Ranged) delegate.getLayer().getContentView(), zoomBox));
        }
    }

    /**
     * Opens the map type dialog aimed at the controller and rebuilds the controls after a choice;
     * it does nothing if the owner or activity is gone.
     */
    final void showMapTypePicker() {
        @Nullable final FragmentController controller = (FragmentController) host.getOwner();
        if (controller == null) {
            return;
        }
        @Nullable final Activity activity = host.getActivity();
        if (activity == null) {
            return;
        }
        MapTypePickDialog group = new MapTypePickDialog();
        Bundle bundle = new Bundle();

        bundle.putString("title", activity.getString(R.string.map_ground_pick_title));
        bundle.putString("old_value", null);
        List<EncryptedBook> boos = delegate.getBooks();
        // A book sequence is passed only when exactly one book is present; with none or several,
        // the "book" argument is left out.
        if (boos != null && boos.size() == 1) {
            bundle.putLong("book", boos.get(0).getSequence());
        }
        group.setArguments(bundle);

        // The handler fetches the layer again when a value arrives, applies the new base map type,
        // and then refreshes, so buttons are rebuilt with the theme MapButtons derives from the
        // layer type.
        int requestCode = controller.createRequestCode(controller.getName() + ".changeMapType",
                new ActivityResultHandler.MainResultHandler() {
                    @Override
                    protected void onValueSelected(@NonNull final String value) {
                        @Nullable MapTangramFragment layer = delegate.getLayer();
                        if (layer != null) {
                            layer.updateBaseMapType();
                            MapControlsPresenter.this.refresh();
                        }
                    }
                });

        // Setting the controller as target with the registered request code sends the dialog's
        // result to the handler above.
        group.setTargetFragment(controller, requestCode);
        group.show(controller.getFragmentManager(), "changeMapType");
    }

    public void updateLocateIcon() {
        if (locateButton == null) {
            return;
        }
        @Nullable final FragmentController controller = (FragmentController) host.getOwner();
        if (controller == null) {
            return;
        }
        @Nullable final Activity activity = controller.getHostActivity();
        if (activity == null) {
            return;
        }
        // While locked, a fresh animated loading drawable is loaded and started. Otherwise any
        // running animation is stopped before the static icon replaces it, so it does not keep
        // running unseen.
        if (delegate.isLocked()) {
            @NonNull final AnimationDrawable ad =
                    (AnimationDrawable) activity.getResources().getDrawable(R.drawable.loading_conch_24dp);
            locateButton.setImageDrawable(ad);
            ad.start();
        } else {
            final Drawable drawable = locateButton.getDrawable();
            if (AnimationDrawable.class.isInstance(drawable)) {
                ((AnimationDrawable) drawable).stop();
            }
            locateButton.setImageResource(R.drawable.ic_my_location_white_24dp);
        }
    }

    public void detach() {
    }

    /**
     * Supplies the map layer, books, lock and update mode state, and the actions that the controls
     * trigger.
     */
    public interface Delegate {

        @Nullable
        MapTangramFragment getLayer();

        @Nullable
        List<EncryptedBook> getBooks();

        int getLayerIndex();

        boolean isLocked();

        @NonNull
        UpdatePolicy getMode();

        boolean isLocateEnabled();

        @Nullable
        ProviderLocation getLocation(boolean force);

        void onMenuClick();
    }
}
