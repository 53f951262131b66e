/*
 * Tab view of PhotoEditorPage that builds a pager with a picture tab, a basic-info tab and, when
 * the photo has an object URL, a position tab. It also titles the toolbar after the photo's file
 * name. The adapter is created on the first model event that has a live owner, because
 * createAdapter only returns the field. Each of the first two tabs gets its own editor model from
 * toPlugEditor. The position tab gets a BookPositionPage set to need loading.
 */
package com.melvario.yomemory.common.book.ui.photo.editor;

import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.photo.PhotoPicturePage;
import com.melvario.yomemory.common.book.ui.photo.PhotoModel;
import com.melvario.yomemory.common.book.ui.position.BookPositionPage;
import com.melvario.yomemory.common.book.ui.position.YoPositionEditorPage;
import com.melvario.yomemory.common.ui.TabPagerController;
import com.melvario.yomemory.common.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

import org.melvario.util.ObjectUtils;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;
import org.melvario.ui.MvcPagerAdapter;
import org.melvario.ui.YoViewPager;

/**
 * Tab pager of the photo editor
 */
public class PhotoEditorTabPage extends TabPagerController<PhotoModel.PlugPhotoEditorModel> {

    /**
     * Null until the first model event with a live owner. createAdapter returns whatever the field
     * holds at the time it is called.
     */
    private TabPagerAdapter pagerAdapter;

    PhotoEditorTabPage(@NonNull final PhotoEditorPage controller) {
        super(controller);
    }

    @Override
    protected MvcPagerAdapter createAdapter() {
        return pagerAdapter;
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        final PhotoEditorPage page = (PhotoEditorPage) getOwner();
        if (page == null) {
            return;
        }
        if (pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(page);
            final YoViewPager pager = getPager();
            final TabLayout tabLayout = getTabLayout();
            // The offscreen limit equals the tab count, so all tabs stay alive while the user
            // switches between them. For example, with three tabs all three are kept.
            pager.setOffscreenPageLimit(pagerAdapter.getCount());
            pager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(pager);
        }
        // The model is marked as shown on every event, not only the first.
        getModel().markShown();
        final Toolbar toolbar = page.getToolbar();
        if (null != toolbar) {
            final String path = getModel().getPhoto().getSourceFile();
            // The title is the text after the last '/', so "/sdcard/a/b.jpg" becomes "b.jpg". A
            // path with no '/' or only a leading one, such as "/b.jpg", is used whole. The second
            // bound always holds, because lastIndexOf never returns an index at or past the
            // length.
            final int lastSep = path.lastIndexOf('/');
            final String title;
            if (lastSep > 0 && lastSep < path.length()) {
                title = path.substring(lastSep + 1);
            } else {
                title = path;
            }
            toolbar.setTitle(page.getString(R.string.photo_edit_title_pattern, title));
        }
    }

    private class TabPagerAdapter extends MvcPagerAdapter {

        TabPagerAdapter(@NonNull final PhotoEditorPage controller) {
            super(controller.getContext(), controller.getChildFragmentManager());
        }

        @NonNull
        @Override
        protected List<ControllerLauncher> createPages() {
            // The capacity of 4 is an initial size only. At most three launchers are added.
            final List<ControllerLauncher> launchers = new ArrayList<>(4);
            final PhotoModel.PlugPhotoEditorModel parentModel = PhotoEditorTabPage.this.getModel();
            final ControllerLauncher.Builder pictureBuilder //
                    = new ControllerLauncher.Builder();
            pictureBuilder.setArgumentsById(R.string.photo_detail_picture);
            pictureBuilder.setControllerClass(PhotoPicturePage.class);
            // Each tab gets a separate model from toPlugEditor, rather than the parent's model
            // itself.
            pictureBuilder.setModel(parentModel.toPlugEditor());
            launchers.add(pictureBuilder.build(PhotoEditorTabPage.this));

            final ControllerLauncher.Builder baseBuilder //
                    = new ControllerLauncher.Builder();
            baseBuilder.setArgumentsById(R.string.photo_detail_BasicInfo);
            baseBuilder.setControllerClass(PhotoBasicEditorPage.class);
            baseBuilder.setModel(parentModel.toPlugEditor());
            launchers.add(baseBuilder.build(PhotoEditorTabPage.this));

            // The position tab is added only when the photo yields a non-empty object URL.
            // PhotoEditorPage.onPositionEdit matches event owners against this same URL.
            if (!ObjectUtils.isEmpty(UrlUtil.buildObjectUrl(parentModel.getPhoto()))) {
                final ControllerLauncher.Builder positionBuilder
                        = new ControllerLauncher.Builder<>();
                positionBuilder.setArgumentsById(R.string.photo_detail_location);
                positionBuilder.setControllerClass(YoPositionEditorPage.class);
                // The position model gets the book id, the photo and its current position, and is
                // built in NEED_LOAD state instead of the parent's loaded state.
                positionBuilder.setModelWithMode(new BookPositionPage(true, parentModel.getBookId(),
                        parentModel.getPhoto(), parentModel.getPhoto().getPosition()), Model.LoadState.NEED_LOAD);
                launchers.add(positionBuilder.build(PhotoEditorTabPage.this));
            }
            return launchers;
        }
    }
}
