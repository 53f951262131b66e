/*
 * Builds the shared layout for a web page view: a progress area plus a box that holds a web view
 * supplied by a subclass. createView inflates the layout and asks createWebView for the concrete
 * view. When the owner names a container id, it replaces that container's children with the new
 * root. The web box starts hidden, and updateProgress reveals it once loading reaches 100 while
 * hiding the progress area. Both steps depend on the model's showProgress flag, read through
 * getModel.
 */
package com.melvario.yomemory.common.ui.html;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.melvario.yomemory.R;

import org.melvario.mvc.ViewComponent;
import org.melvario.util.LogUtil;

public abstract class HtmlTangramView
        extends ViewComponent<HtmlSourceModel> implements
        WebNavigator {

    private View         webView;
    private ViewGroup    webBox;
    /**
     * 顶层的view group，为{@link #container}的childView
     */
    @NonNull
    private ViewGroup    root;
    @Nullable
    private ViewGroup    container;
    private View         progressBox;
    /**
     * The progress bar used to show the page progress.
     */
    private ProgressBar  progressBar;

    public HtmlTangramView(@NonNull WebTangramContainer owner) {
        super(owner);
    }

    @Override
    public final ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup parent) {
        // Returns null without building anything when there is no owner or the owner has no
        // activity yet, so callers must handle a null root.
        final WebTangramContainer owner = (WebTangramContainer) getOwner();
        if (owner == null) {
            return null;
        }
        if (owner.getActivity() == null) {
            return null;
        }
        // A layout id of -1 means there is no host container, and the root is only returned, not
        // attached. Any other id must resolve under parent; otherwise the error is logged and null
        // is returned.
        if (-1 != owner.getLayoutId()) {
            container = (ViewGroup) parent.findViewById(owner.getLayoutId());
            if (container == null) {
                LogUtil.error(owner.getName(), "cannot find view container", null);
                return null;
            }
        } else {
            container = null;
        }

        final HtmlSourceModel model = getModel();

        root = (ViewGroup) inflater.inflate(R.layout.html_tangram, null);
        this.webBox = (ViewGroup) root.findViewById(R.id.html_tangram_web_box);
        this.progressBox = root.findViewById(R.id.html_tangram_progress_box);
        progressBox.setVisibility(model.isShowProgress() ? View.VISIBLE : View.GONE);
        this.progressBar = (ProgressBar) root.findViewById(R.id.html_tangram_progress_view);

        // The subclass supplies the concrete web view, and a null result is treated as a hard
        // error rather than left as an empty box.
        this.webView = createWebView(inflater, webBox);
        if (webView == null) {
            throw new RuntimeException("cannot find WebView");
        }
        webBox.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (container != null) {
            container.removeAllViews();
            container.addView(root, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // The web content stays hidden until updateProgress reports completion, so the progress
        // area is what shows first.
        webBox.setVisibility(View.GONE);

        return root;
    }

    public final View getWebView() {
        return webView;
    }

    @Nullable
    protected abstract View createWebView(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent);

    /**
     * Does nothing when the model hides progress. For example, progress 40 keeps the progress area
     * visible with the bar at 40, while 100 or more shows the web box and hides the progress area.
     * This relies on createView having already set the views.
     */
    public void updateProgress(final int progress) {
        if (!getModel().isShowProgress()) {
            return;
        }

        if (progress >= 100) {
            webBox.setVisibility(View.VISIBLE);
            progressBox.setVisibility(View.GONE);
        } else {
            progressBox.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        }
    }
}
