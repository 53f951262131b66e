/*
 * Builds the view for the HTML editor page: a swipe-to-refresh layout around a web view, plus five
 * action buttons. All buttons share one click listener that dispatches by view id to methods of
 * YmdHtmlEditorPage. A swipe calls the page's refreshHtml between showing and hiding the spinner.
 * Model events lazily attach a ScrollEnabler to the page's web view once that view exists.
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

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.ScrollEnabler;

class YmdHtmlEditorView extends FragmentView<DocModel.Editor>
        implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    /**
     * One listener instance serves all five buttons; routing happens on the clicked view's id.
     */
    private View.OnClickListener clickListener = new EditorClickListener();
    /**
     * Stays null until a model event finds the web view, and stays null in compat mode.
     */
    private ScrollEnabler refreshHelper = null;

    YmdHtmlEditorView(@NonNull YmdHtmlEditorPage page) {
        super(page);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {

        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.doc_html_editor_fragment,
                null);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.doc_editor_web_swipe);
        refreshLayout.setOnRefreshListener(this);
        // Both colour slots use the same primary-dark colour, so the spinner keeps one colour.
        refreshLayout.setColorSchemeColors(
                rootView.getContext().getResources().getColor(R.color.colorPrimaryDark),
                rootView.getContext().getResources().getColor(R.color.colorPrimaryDark)
        );
        rootView.findViewById(R.id.doc_editor_create).setOnClickListener(clickListener);
        rootView.findViewById(R.id.doc_editor_mdfile).setOnClickListener(clickListener);
        rootView.findViewById(R.id.doc_editor_image_file).setOnClickListener(clickListener);
        rootView.findViewById(R.id.doc_editor_photo_file).setOnClickListener(clickListener);
        rootView.findViewById(R.id.doc_editor_link).setOnClickListener(clickListener);

        return rootView;
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        final YmdHtmlEditorPage page = (YmdHtmlEditorPage) getOwner();
        if (page == null) {
            return;
        }

        // support scroll up when swipe
        if (null == refreshHelper && !YomApp.flags.compatMode) {
            // The web view may not exist yet on early events; in that case the helper is created
            // on a later event.
            final View webView = page.webView.getWebView();
            if (null != webView) {
                refreshHelper = new ScrollEnabler(refreshLayout, webView);
                refreshHelper.enable();
            }
        }
    }

    @Override
    public void onRefresh() {
        final YmdHtmlEditorPage page = (YmdHtmlEditorPage) getOwner();
        if (page == null) {
            return;
        }
        // refreshHtml runs on this thread between the two calls, so the spinner is cleared as soon
        // as refreshHtml returns.
        showRefreshing();
        page.refreshHtml();
        hideRefreshing();
    }

    void showRefreshing() {
        // Acts only on the main thread; calls from other threads leave the spinner unchanged, and
        // any exception from the layout is swallowed.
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

    private class EditorClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final YmdHtmlEditorPage page = (YmdHtmlEditorPage) YmdHtmlEditorView.this.getOwner();
            if (page == null) {
                return;
            }
            // Each id maps to one page action; unknown ids do nothing.
            switch (v.getId()) {
                case R.id.doc_editor_create:
                    page.releaseView();
                    break;
                case R.id.doc_editor_mdfile:
                    page.pickDocFile();
                    break;
                case R.id.doc_editor_image_file:
                    page.scheduleEvent();
                    break;
                case R.id.doc_editor_photo_file:
                    page.pickPhoto();
                    break;
                case R.id.doc_editor_link:
                    page.pickTag();
                    break;
                default:
                    break;
            }

        }
    }

}
