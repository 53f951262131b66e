/*
 * Hosts the document editor as a two-tab pager: a preview tab run by YmdPreviewPage and an element
 * tab run by YmdElementPage. The pager adapter is created lazily in onModelEvent once the editor
 * model reaches NORMAL, because the tab list is built from the loaded document and encrypted book.
 * Each model event also refreshes the owner page's title. The owner must be a YmdEditorPage, since
 * every method casts it to that type.
 */
package com.melvario.yomemory.common.book.ui.doc;

import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.ui.TabPagerController;

import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;
import org.melvario.ui.MvcPagerAdapter;
import org.melvario.ui.YoViewPager;

public class YmdEditorView extends TabPagerController<DocModel.Editor> {

    private TabPagerAdapter adapter;

    public YmdEditorView(@NonNull FragmentController<DocModel.Editor, ?> controller) {
        super(controller);
    }

    /**
     * Builds a fresh adapter on each call and returns null while no owner page is attached.
     */
    @Override
    protected MvcPagerAdapter createAdapter() {
        final YmdEditorPage page = (YmdEditorPage) getOwner();
        if (page == null) {
            return null;
        }
        return new TabPagerAdapter(page);
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        final YmdEditorPage page = (YmdEditorPage) getOwner();
        if (page == null) {
            return;
        }
        page.updateTitle();

        // The adapter is built once, on the first event that finds the model status NORMAL, since
        // its pages depend on that status.
        if (null == adapter && Model.LoadState.NORMAL == getModel().getStatus()) {
            adapter = new TabPagerAdapter(page);

            final YoViewPager pager = getPager();
            final TabLayout tl = getTabLayout();
            pager.setAdapter(adapter);
            pager.setSwipeEnabled(true);
            // The offscreen limit equals the page count, so with the usual 2 tabs both pages stay
            // alive while the user switches between them.
            pager.setOffscreenPageLimit(adapter.getCount());
            tl.setupWithViewPager(pager);

            // With one tab or none, the tab strip is hidden and only the pager shows.
            if (adapter.getCount() <= 1) {
                tl.setVisibility(View.GONE);
            }
        }
    }

    private class TabPagerAdapter extends MvcPagerAdapter {
        TabPagerAdapter(final YmdEditorPage page) {
            super(page.getContext(), page.getChildFragmentManager());
        }

        @NonNull
        @Override
        protected List<ControllerLauncher> createPages() {
            final List<ControllerLauncher> list = new ArrayList<>(2);
            final YmdEditorPage page = (YmdEditorPage) YmdEditorView.this.getOwner();
            final DocModel.Editor model = YmdEditorView.this.getModel();

            // Outside NORMAL, or without an owner, the list is empty.
            if (null != page && Model.LoadState.NORMAL == model.getStatus()) {
                final ControllerLauncher.Builder previewBuilder =
                        new ControllerLauncher.Builder<>();
                previewBuilder.setArgumentsById(R.string.doc_edit_title);
                previewBuilder.setControllerClass(YmdPreviewPage.class);
                // The preview tab shares the editor's book, owner object and document through a
                // new DocEditModel.
                previewBuilder.setModel(new DocEditModel(true, true, model.getEncryptedBook(),
                        model.getObject(), null, model.getDocument()));
                list.add(previewBuilder.build(YmdEditorView.this));

                final PhotoDocument photoModel = new PhotoDocument(true, model.getEncryptedBook(),
                        model.getObject(), null, model.getDocument());
                final ControllerLauncher.Builder photoBuilder =
                        new ControllerLauncher.Builder<>();
                photoBuilder.setArgumentsById(R.string.doc_item_title);
                photoBuilder.setControllerClass(YmdElementPage.class);
                // The element tab's PhotoDocument is handed over in NEED_LOAD rather than NORMAL
                // state.
                photoBuilder.setModelWithMode(photoModel, Model.LoadState.NEED_LOAD);
                list.add(photoBuilder.build(YmdEditorView.this));
            }
            return list;
        }
    }
}
