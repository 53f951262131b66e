/*
 * Provides an abstract viewer page for a day that supports fling navigation to other fragments. It
 * registers itself on the EventBus from onCreate until onDestroy to handle track-layer clicks. Its
 * ArgumentsBuilder creates a model for each fragment request and stores the request in the model's
 * fling plug. When the view reports a swipe through onPageSelected, the page posts a
 * FragmentRequestEntry that pairs the stored request with the selected position.
 */
package com.melvario.yomemory.common.book.ui.day;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.ui.ArgumentsBuilder;
import com.melvario.yomemory.common.book.ui.ArgumentsBuilderProvider;
import com.melvario.yomemory.common.book.ui.LayerActionHelper;
import com.melvario.yomemory.common.book.ui.track.TrackLayerItem;
import com.melvario.yomemory.common.util.SwipeUtil;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * day page view page
 */
public abstract class DayStructViewerPage<P extends BookPage, C extends BookAccessor, M extends FlingBorderDayPage<P>, V extends DayStructViewerView<P, M>>
        extends DayRelatedPage<P, C, M, V>
        implements ArgumentsBuilderProvider {

    /**
     * Handed out by getArgumentsBuilder; each createArguments call builds a fresh model for the
     * request it is given.
     */
    private FragmentBundleProviderImpl argumentsBuilder = new FragmentBundleProviderImpl();

    public DayStructViewerPage() {
        setAnimationEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.setTitle(R.string.ui_day_view);
        return true;
    }

    @Subscriber(mode = ThreadMode.MAIN)
    private void onMapLayerItemClicked(@NonNull TrackLayerItem layerItem) {
        LayerActionHelper.getInstance().handleTrackLayerClick(this, layerItem, true);
    }

    @Override
    public ArgumentsBuilder getArgumentsBuilder() {
        return argumentsBuilder;
    }

    /**
     * Called from the viewer view's swipe listener; a model without a stored request posts
     * nothing.
     */
    void onPageSelected(int position) {
        M model = this.getModel();
        FragmentFactory.FragmentRequest request = model.getFlingToBorderModelPlug().getRequest();
        if (request == null) {
            return;
        }
        EventBus.getDefault().post(
                new SwipeUtil.FragmentRequestEntry(request, position)
        );
    }

    protected class FragmentBundleProviderImpl implements ArgumentsBuilder {

        @Override
        public Bundle createArguments(@NonNull FragmentFactory.FragmentRequest request) {
            // The model is built from the request's URI and then given the request itself, so the
            // new page's view will bind swipe handling in setupPager.
            M model = DayStructViewerPage.this.createModel(FragmentFactory.buildUri(request));
            model.getFlingToBorderModelPlug().setRequest(request);
            return DayStructViewerPage.this.createModelArguments(DayStructViewerPage.this, model);
        }
    }
}
