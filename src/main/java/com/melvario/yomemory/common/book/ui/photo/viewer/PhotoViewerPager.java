/*
 * Tabbed view for PhotoViewerPage that lays out a photo's picture, basic-info and location pages.
 * On a model event while isFirstShow is true, it builds a TabAdapter, wires it to the pager and
 * tab layout and puts the photo's time in the toolbar title; markShown then keeps later events
 * from rebuilding the tabs. The picture and basic-info tabs share the one model returned by
 * toEditor. The location tab gets its own PositionPage model.
 */
package com.melvario.yomemory.common.book.ui.photo.viewer;

import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.photo.PhotoModel;
import com.melvario.yomemory.common.book.ui.photo.PhotoPicturePage;
import com.melvario.yomemory.common.book.ui.position.PositionPage;
import com.melvario.yomemory.common.book.ui.position.PositionViewerPage;
import com.melvario.yomemory.common.ui.TabPagerController;
import com.melvario.yomemory.common.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

import org.melvario.g.time.IsoTimeFormats;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;
import org.melvario.ui.MvcPagerAdapter;
import org.melvario.ui.YoViewPager;

public class PhotoViewerPager extends TabPagerController<PhotoModel> {

    private TabAdapter pagerAdapter;

    PhotoViewerPager(@NonNull PhotoViewerPage page) {
        super(page);
    }

    @Override
    protected MvcPagerAdapter createAdapter() {
        // Hands back the adapter that setupPager stores, which is assigned only on the first-show
        // event.
        return pagerAdapter;
    }

    @Override
    public void onModelEvent(Model.BaseEvent e) {
        final PhotoViewerPage page = (PhotoViewerPage) getOwner();
        // An event arriving with no owner page is ignored, and the first-show flag stays set for a
        // later event.
        if (null == page) {
            return;
        }
        if (getModel().isFirstShow()) {
            setupPager(page);
            getModel().markShown();
        } else {
            showEmpty(page);
        }
    }

    private void setupPager(@NonNull PhotoViewerPage page) {
        pagerAdapter = new TabAdapter(page);
        final YoViewPager pager = getPager();
        // With the limit equal to the page count (three here), every tab stays created while the
        // user swipes.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setAdapter(pagerAdapter);
        getTabLayout().setupWithViewPager(pager);
        final Toolbar toolbar = page.getToolbar();
        if (toolbar == null) {
            return;
        }
        final long time = getModel().getPhoto().getSource().getTime();
        // A time of 0 or less keeps the fixed title set by PhotoViewerPage.onCreateToolbarMenu.
        if (time > 0) {
            toolbar.setTitle(page.getString(R.string.photo_detail_title_pattern,
                    IsoTimeFormats.formatByFlags(time, true, true)));
        }
    }

    private void showEmpty(@NonNull PhotoViewerPage page) {
        if (getOwner() != null) {
            return;
        }
    }

    private class TabAdapter extends MvcPagerAdapter {

        TabAdapter(@NonNull PhotoViewerPage page) {
            super(page.getContext(), page.getChildFragmentManager());
        }

        @NonNull
        @Override
        protected List<ControllerLauncher> createPages() {
            final List<ControllerLauncher> pages = new ArrayList<>(4);
            // Without an owner no tabs are built, and the pager gets an adapter with no pages.
            if (null == PhotoViewerPager.this.getOwner()) {
                return pages;
            }
            final PhotoModel editor = PhotoViewerPager.this.getModel().toEditor();
            final ControllerLauncher.Builder picture = new ControllerLauncher.Builder();
            picture.setArgumentsById(R.string.photo_detail_picture);
            picture.setControllerClass(PhotoPicturePage.class);
            picture.setModel(editor);
            pages.add(picture.build(PhotoViewerPager.this));

            final ControllerLauncher.Builder basicInfo = new ControllerLauncher.Builder();
            basicInfo.setArgumentsById(R.string.photo_detail_BasicInfo);
            basicInfo.setControllerClass(PhotoBasicViewerPage.class);
            basicInfo.setModel(editor);
            pages.add(basicInfo.build(PhotoViewerPager.this));

            final ControllerLauncher.Builder location = new ControllerLauncher.Builder();
            location.setArgumentsById(R.string.photo_detail_location);
            final PositionViewerPage controller = new PositionViewerPage();
            location.setController(controller);
            // The location tab is given a PositionPage built from the photo's object URL and
            // position, in state NEED_LOAD, instead of the shared editor model.
            location.setModelWithMode(new PositionPage(true, UrlUtil.buildObjectUrl(
                            editor.getPhoto()), editor.getPhoto().getPosition()),
                    Model.LoadState.NEED_LOAD);
            pages.add(location.build(PhotoViewerPager.this));
            return pages;
        }
    }
}
