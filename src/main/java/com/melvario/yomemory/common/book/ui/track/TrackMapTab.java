/*
 * Map tab of the photo-track page that shows a map-control overlay over the parent page's map view
 * and reacts to changes in its TrackQuery model. The overlay's delegate fixes its behaviour:
 * updates disabled, never locked, no location, no locate action, no books and a no-op menu. The
 * view registers itself on the default EventBus when created and unregisters when destroyed, so
 * lock-state events refresh the locate icon only while the view exists. The first model event
 * after the model is marked shown calls onDataReady and every later one calls onDataEmpty; both
 * are hooks for subclasses.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.map.MapControlsPresenter;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.UpdatePolicy;
import com.melvario.yomemory.common.map.config.LockState;

import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;

/**
 * map view tab of track page
 */
public class TrackMapTab extends FragmentView<TrackQuery> {

    /**
     * Built in the constructor and attached to the inflated view in createView; refresh and
     * updateLocateIcon are called on it later.
     */
    private final MapControlsPresenter mapLayer;

    TrackMapTab(@NonNull final PhotoTrackPage parent) {
        super(parent);
        mapLayer = new MapControlsPresenter(this, new MapControlsPresenter.Delegate() {
            @Nullable
            @Override
            public MapTangramFragment getLayer() {
                // Read from the parent on every call, so the controls follow whatever map view the
                // parent holds at that moment, which may be null.
                return parent.mapView;
            }

            @Override
            public int getLayerIndex() {
                // Resource id of the button container in which the controls are placed.
                return R.id.map_track_btn_box;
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

            @Nullable
            @Override
            public ProviderLocation getLocation(final boolean isGps) {
                return null;
            }

            @Override
            public boolean isLocateEnabled() {
                return false;
            }

            @Nullable
            @Override
            public List<EncryptedBook> getBooks() {
                return null;
            }

            @Override
            public void onMenuClick() {
            }
        });
    }

    @Override
    public ViewGroup createView(@NonNull final LayoutInflater inflater,
                                     final ViewGroup parent) {
        final ViewGroup ret = (ViewGroup)
                inflater.inflate(R.layout.photo_track_fragment, null, false);
        mapLayer.attach(ret);
        // Registration here must stay paired with the unregister in onDestroyView, or EventBus
        // keeps delivering to a destroyed view.
        EventBus.getDefault().register(this);
        return ret;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        // Events arriving while the tab has no owner are ignored.
        if (getOwner() == null) {
            return;
        }
        final TrackQuery model = getModel();
        mapLayer.refresh();
        // The first event after a first-show check calls onDataReady and marks the model shown, so
        // every later event goes to onDataEmpty instead.
        if (model.isFirstShow()) {
            onDataReady();
            model.markShown();
        } else {
            onDataEmpty();
        }
    }

    protected void onDataReady() {
        //empty, for override
    }

    protected void onDataEmpty() {
        //empty, for override
    }

    @Subscriber(mode = ThreadMode.MAIN)
    private void onLockTabConfigChange(final LockState config) {
        mapLayer.updateLocateIcon();
    }
}
