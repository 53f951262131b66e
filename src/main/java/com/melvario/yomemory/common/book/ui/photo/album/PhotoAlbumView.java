/*
 * Shows the album model as four tabs of photo lists in a swipeable pager. createView inflates the
 * layout and must run before onModelEvent, which uses the pager and tab bar. A model event may
 * rebuild the adapter, which creates one PhotoListEditorPage per list of the model, and always
 * ends by marking the model shown and clearing its changes.
 */
package com.melvario.yomemory.common.book.ui.photo.album;

import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.photo.PhotoEditorModel;
import com.melvario.yomemory.common.book.ui.photo.PhotoListEditorPage;

import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;
import org.melvario.ui.MvcPagerAdapter;
import org.melvario.ui.YoViewPager;

public class PhotoAlbumView extends FragmentView<PhotoAlbumModel> {
    private TabLayout tabLayout;
    private YoViewPager viewPager;

    private PhotoAlbumPagerAdapter pagerAdapter = null;

    PhotoAlbumView(@NonNull final PhotoAlbumEditorPage page) {
        super(page);
    }

    @Override
    public ViewGroup createView(@NonNull final LayoutInflater inflater,
            final ViewGroup container) {
        // Inflated without a parent, so the container takes no part in sizing the root view.
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.gallery_page, null);
        tabLayout = (TabLayout) v.findViewById(R.id.gallery_tab_box);
        viewPager = (YoViewPager) v.findViewById(R.id.gallery_tab_pagers);
        viewPager.setSwipeEnabled(true);
        return v;
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        final PhotoAlbumEditorPage page = (PhotoAlbumEditorPage) getOwner();
        // Without an owning page no adapter can be built, and the model is left unmarked.
        if (page == null) {
            return;
        }
        final PhotoAlbumModel model = getModel();
        // The adapter is rebuilt on the first event, on the model's first show and whenever the
        // model reports it is loadable; other events keep the current tabs.
        if (pagerAdapter == null || model.isFirstShow() || model.isLoadable()) {
            pagerAdapter = new PhotoAlbumPagerAdapter(page);
            // The offscreen limit equals the page count, four, so every tab page is kept while
            // switching tabs.
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setSwipeEnabled(true);
            // Linking the tabs after the adapter is set gives one tab per page, titled from each
            // page's arguments.
            tabLayout.setupWithViewPager(viewPager);
        }
        // Runs after every event, whether or not the adapter was rebuilt.
        model.markShown();
        model.clearChanges();
    }

    @Override
    public void onDestroyView() {

    }

    /**
     * Builds the four tab pages in fixed order: normal, no time, no location, unused. Each uses
     * PhotoListEditorPage with a PhotoEditorModel given true, the book id and the matching list
     * object of the album model.
     */
    private class PhotoAlbumPagerAdapter extends MvcPagerAdapter {
        PhotoAlbumPagerAdapter(@NonNull final PhotoAlbumEditorPage page) {
            super(page.getContext(), page.getChildFragmentManager());
        }

        @NonNull
        @Override
        protected List<ControllerLauncher> createPages() {
            // Capacity 4 matches the four pages added below.
            final List<ControllerLauncher> list = new ArrayList<>(4);
            final PhotoAlbumModel model = getModel();
            final ControllerLauncher.Builder normalBuilder = new ControllerLauncher.Builder<>();
            normalBuilder.setArgumentsById(R.string.photo_stauts_normal);
            normalBuilder.setControllerClass(PhotoListEditorPage.class);
            normalBuilder.setModel(new PhotoEditorModel(true, model.getBookId(),
                    model.getNormalPhotos()));
            list.add(normalBuilder.build(PhotoAlbumView.this));
            final ControllerLauncher.Builder noTimeBuilder = new ControllerLauncher.Builder<>();
            noTimeBuilder.setArgumentsById(R.string.photo_stauts_NoTime);
            noTimeBuilder.setControllerClass(PhotoListEditorPage.class);
            noTimeBuilder.setModel(new PhotoEditorModel(true, model.getBookId(),
                    model.getTimeMissPhotos()));
            list.add(noTimeBuilder.build(PhotoAlbumView.this));
            final ControllerLauncher.Builder noLocationBuilder = new ControllerLauncher.Builder<>();
            noLocationBuilder.setArgumentsById(R.string.photo_stauts_NoLocation);
            noLocationBuilder.setControllerClass(PhotoListEditorPage.class);
            noLocationBuilder.setModel(new PhotoEditorModel(true, model.getBookId(),
                    model.getLocMissPhotos()));
            list.add(noLocationBuilder.build(PhotoAlbumView.this));
            final ControllerLauncher.Builder unusedBuilder = new ControllerLauncher.Builder<>();
            unusedBuilder.setArgumentsById(R.string.photo_stauts_unused);
            unusedBuilder.setControllerClass(PhotoListEditorPage.class);
            unusedBuilder.setModel(new PhotoEditorModel(true, model.getBookId(),
                    model.getUnusedPhotos()));
            list.add(unusedBuilder.build(PhotoAlbumView.this));
            return list;
        }
    }
}
