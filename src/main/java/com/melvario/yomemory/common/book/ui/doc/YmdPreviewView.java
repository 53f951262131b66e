/*
 * Builds the preview tab's view: a swipe-to-refresh layout around the page's web view, plus
 * buttons for changing the file, importing CSS, rebuilding and opening the editor. Button
 * visibility is decided once in createView from the model. One click listener routes every button
 * by id to YmdPreviewPage. A swipe calls the page's reloadDocument, and model events attach a
 * ScrollEnabler to the web view once it exists.
 */
package com.melvario.yomemory.common.book.ui.doc;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookPage;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.ScrollEnabler;

public class YmdPreviewView extends FragmentView<DocEditModel> implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private View.OnClickListener clickListener = new PreviewClickListener();
    private ScrollEnabler refreshHelper = null;

    public YmdPreviewView(@NonNull FragmentController<DocEditModel, ?> controller) {
        super(controller);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        // Returns no view when the owner page is gone.
        final YmdPreviewPage page = (YmdPreviewPage) getOwner();
        if (page == null) {
            return null;
        }

        final DocEditModel model = (DocEditModel) page.getControllerModel();
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.doc_preview_fragment, null);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.doc_editor_web_swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(
                rootView.getContext().getResources().getColor(R.color.colorPrimaryDark),
                rootView.getContext().getResources().getColor(R.color.colorPrimaryDark)
        );

        // Hidden: the rebuild action needs the book info's document and its owner, which no book
        // format stores.
        final View rebuildView = rootView.findViewById(R.id.doc_editor_rebuild_file);
        rebuildView.setOnClickListener(clickListener);
        rebuildView.setVisibility(View.GONE);

        rootView.findViewById(R.id.doc_editor_change_file).setOnClickListener(clickListener);

        View pickCss = rootView.findViewById(R.id.doc_editor_css_file);
        pickCss.setOnClickListener(clickListener);
        // CSS import is offered only when the owner object is a BookPage, the same condition
        // importCss checks.
        pickCss.setVisibility((BookPage.class.isInstance(model.getObject())) ? View.VISIBLE : View.GONE);

        View editButton = rootView.findViewById(R.id.doc_editor_edit_file);
        // Inside the doc editor the edit button is hidden and never gets a listener; elsewhere it
        // is shown and wired.
        if (getModel().isInDocEditor()) {
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(clickListener);
        }
        return rootView;
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        final YmdPreviewPage page = (YmdPreviewPage) getOwner();
        if (page == null) {
            return;
        }

        // support scroll up when swipe
        if (null == refreshHelper && !YomApp.flags.compatMode) {
            // htmlView is set in the page's createPlugins; until its web view exists, later events
            // retry.
            final View webView = page.htmlView.getWebView();
            if (null != webView) {
                refreshHelper = new ScrollEnabler(refreshLayout, webView);
                refreshHelper.enable();
            }
        }
    }

    @Override
    public void onRefresh() {
        final YmdPreviewPage page = (YmdPreviewPage) getOwner();
        if (page == null) {
            return;
        }
        // reloadDocument only starts an asynchronous load, so the spinner is cleared right after
        // the call rather than when loading ends.
        showRefreshing();
        page.reloadDocument();
        hideRefreshing();
    }

    void showRefreshing() {
        // Only the main thread touches the spinner; exceptions from the layout are swallowed.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            try {
                refreshLayout.setRefreshing(true);
            } catch (Exception ignored) {
            }
        }
    }

    void hideRefreshing() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            try {
                refreshLayout.setRefreshing(false);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroyView() {

    }

    private class PreviewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final YmdPreviewPage page = (YmdPreviewPage) YmdPreviewView.this.getOwner();
            if (page == null) {
                return;
            }
            // Unknown ids do nothing. The rebuild case fires only if the button hidden in
            // createView is made visible.
            switch (v.getId()) {
                case R.id.doc_editor_change_file:
                    page.pickYmdFile(true);
                    break;
                case R.id.doc_editor_css_file:
                    page.pickCss();
                    break;
                case R.id.doc_editor_rebuild_file:
                    page.showRebuildDialog();
                    break;
                case R.id.doc_editor_edit_file:
                    page.openEditor();
                    break;
                default:
                    break;
            }

        }
    }
}
