/*
 * Concrete web view component built on the platform WebView. When the activity provides a view
 * registry, the WebView is kept there under the class name of the container's owner, so a new
 * instance for the same owner class can reuse it instead of inflating another. On teardown the
 * view is reset and removed from the registry. Model events load the model's path, and client
 * callbacks forward page events to the container's listener. Before teardown, the scroll position
 * is saved as a fraction of content height and reapplied once after the next page finishes
 * loading.
 */
package com.melvario.yomemory.common.ui.html;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvario.yomemory.R;

import java.io.File;

import org.melvario.app.ViewRegistry;
import org.melvario.app.ViewRegistryHolder;
import org.melvario.mvc.Model;
import org.melvario.ui.ShowHideCallback;
import org.melvario.ui.StateHandler;
import org.melvario.util.ObjectUtils;

public class WebViewTangram extends HtmlTangramView implements StateHandler,
        ShowHideCallback {

    /**
     * Registry handler for pooled WebViews: when the registry reports a view removed, it stops
     * loading, drops child views and destroys the view.
     */
    private static final ViewRegistry.ViewHandler<WebView> webViewPool = new ViewRegistry.ViewHandler<WebView>() {
        @Override
        public Class<WebView> getViewClass() {
            return WebView.class;
        }

        @Override
        public void onViewRemoved(WebView view) {
            view.stopLoading();
            view.removeAllViews();
            view.destroy();
            view.destroy();
        }
    };

    /**
     * Set on teardown so that the next finished page load scrolls back to the saved position;
     * cleared once used.
     */
    private boolean restoreScroll = false;
    /**
     * The saved scroll offset as a fraction of content height: for example, scrollY 600 with top 0
     * and content height 2000 gives 0.3.
     */
    private float   scrollRatio;
    /**
     * The web view used for browsing.
     */
    private WebView webView;

    public WebViewTangram(@NonNull WebTangramContainer owner) {
        super(owner);
    }

    @Override
    public View createWebView(@NonNull LayoutInflater inflater, ViewGroup parent) {
        return obtainWebView(inflater, parent);
    }

    public ViewGroup obtainWebView(@NonNull LayoutInflater inflater, ViewGroup parent) {
        // A missing activity, owner or owner's owner returns null, which createView in the base
        // class turns into an exception.
        Activity activity = provideActivity();
        if (activity == null) {
            return null;
        }

        WebTangramContainer owner = (WebTangramContainer) getOwner();
        if (owner == null) {
            return null;
        }

        Object ownerObject = owner.getOwner();
        if (ownerObject == null) {
            return null;
        }

        // The pool key is the owner's class name, so pages of the same class share one registry
        // slot.
        String key = ownerObject.getClass().getName();
        ViewRegistry registry = null;
        if (ViewRegistryHolder.class.isInstance(activity)) {
            registry = ((ViewRegistryHolder) activity).getViewRegistry();
            // The pool handler is registered before any view is looked up under the key.
            registry.register(webViewPool);
            View pooledView = registry.getView(key);
            // A pooled view is reused and attached to parent through the registry instead of being
            // inflated.
            if (pooledView != null) {
                this.webView = (WebView) pooledView;
                registry.attachView(key, this.webView, parent);
            }
        }
        // With no registry or no pooled view, a new WebView is inflated; when a registry exists,
        // it is attached under the same key so it can be reused.
        if (webView == null) {
            webView = (WebView) inflater.inflate(R.layout.html_google, null);

            if (webView == null) {
                throw new RuntimeException("HtmlTangramViewWithGoogle: cannot find WebView from " +
                        "layout file");
            }

            if (registry != null) {
                registry.attachView(key, webView, parent);
            }
        }

        // Clients are attached for both reused and new views, since resetWebView clears them on
        // teardown.
        attachClient();

        return webView;
    }

    /**
     * Restoring and saving state, like the other delegating methods here, do nothing while no
     * WebView is held.
     */
    @Override
    public void restoreState(@NonNull Bundle state) {
        if (webView == null) {
            return;
        }
        webView.restoreState(state);
    }

    @Override
    public void saveState(@NonNull Bundle state) {
        if (webView == null) {
            return;
        }
        webView.saveState(state);
    }

    /**
     * Showing resumes the WebView and hiding pauses it, using the platform's onResume and onPause.
     */
    @Override
    public void onShow() {
        if (webView == null) {
            return;
        }
        webView.onResume();
    }

    @Override
    public void onHide() {
        if (webView == null) {
            return;
        }
        webView.onPause();
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        if (webView == null) {
            return;
        }
        WebTangramContainer owner = (WebTangramContainer) getOwner();
        if (owner == null) {
            return;
        }
        if (owner.getActivity() == null) {
            return;
        }

        final HtmlSourceModel model = getModel();
        String path = model.getPath();
        if (ObjectUtils.isEmpty(path)) {
            return;
        }

        // The progress chrome client is installed on every event that has a path, before the load
        // check runs.
        if (model.isShowProgress()) {
            webView.setWebChromeClient(new HtmlChromeClient());
        }

        // The url loads only on the first show or when the model reports it loadable; otherwise
        // the event stops here.
        if (!model.isFirstShow() && !model.isLoadable()) {
            return;
        }

        loadUrl(path);
        // After the load request, the model is marked shown and its change flags are cleared.
        model.markShown();
        model.clearChanges();
    }

    private void resetWebView() {
        if (webView == null) {
            return;
        }
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.stopLoading();
        // Loading an empty HTML document replaces the current page before teardown.
        webView.loadData("", "text/html", "UTF-8");
        webView.removeAllViews();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The scroll fraction is captured before the reset replaces the page.
            restoreScroll = true;
            scrollRatio = computeScrollRatio(webView);
            resetWebView();

            WebTangramContainer owner = (WebTangramContainer) getOwner();
            if (owner != null) {
                Activity activity = owner.getActivity();
                Object ownerObject = owner.getOwner();
                String key;
                // The registry entry is removed only when the owner's owner, a class name and a
                // registry-holding activity are all available; the field is cleared either way.
                if ((key = ownerObject == null ? null : ownerObject.getClass().getName()) !=
                        null &&
                        activity != null &&
                        ViewRegistryHolder.class.isInstance(activity)) {
                    ((ViewRegistryHolder) activity).getViewRegistry().removeView(key);
                }
            }

            webView = null;
        }
    }

    private void attachClient() {
        if (webView == null) {
            return;
        }

        // A new client on each attach routes page events to this instance's container listener.
        webView.setWebViewClient(new HtmlWebClient());

        // JavaScript stays disabled
        webView.getSettings().setJavaScriptEnabled(false);
    }

    public void loadUrl(String path) {
        if (webView == null) {
            return;
        }
        if (ObjectUtils.isEmpty(path)) {
            return;
        }

        if (path.startsWith("/")) {
            path = Uri.fromFile(new File(path)).toString();
        }

        String currentUrl = webView.getUrl();
        // If the url is already the one shown, it is reloaded rather than loaded again.
        if (!ObjectUtils.isEmpty(currentUrl) && currentUrl.equals(path)) {
            webView.reload();
        } else {
            webView.loadUrl(path);
        }
    }

    @Override
    public void reload() {
        if (webView == null) {
            return;
        }
        webView.reload();
    }

    @Override
    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    @Override
    public void goBack() {
        if (webView == null) {
            return;
        }
        webView.goBack();
    }

    @Override
    public boolean canGoForward() {
        return webView != null && webView.canGoForward();
    }

    @Override
    public void goForward() {
        if (webView == null) {
            return;
        }
        webView.goForward();
    }

    /**
     * For example, scrollY 900, top 100 and content height 4000 give (900 - 100) / 4000 = 0.2.
     */
    private float computeScrollRatio(@NonNull WebView view) {
        float top = view.getTop();
        float contentHeight = view.getContentHeight();
        return (view.getScrollY() - top) / contentHeight;
    }

    private class HtmlChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Each progress step goes to the base view's progress handling, which hides the
            // progress area and shows the web box at 100.
            WebViewTangram.super.updateProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    private class HtmlWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            WebTangramContainer owner = (WebTangramContainer) WebViewTangram.this.getOwner();
            if (owner == null) {
                // With no owner, returning true stops the WebView from loading the url.
                return true;
            }
            return owner.getListener().shouldOverrideUrl(owner, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            WebTangramContainer owner = (WebTangramContainer) WebViewTangram.this.getOwner();
            if (owner != null) {
                owner.getListener().onPageStarted(owner, url, favicon);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            // With no pending restore, or a fraction of zero or less, the page finish is simply
            // forwarded; NaN also fails the positive check.
            if (!restoreScroll || !(scrollRatio > 0)) {
                WebTangramContainer owner = (WebTangramContainer) WebViewTangram.this.getOwner();
                if (owner != null) {
                    owner.getListener().onPageFinished(owner, url);
                }
                super.onPageFinished(view, url);
                return;
            }

            // Cleared first so the saved position is applied once, not on every later page.
            restoreScroll = false;
            // Restore the saved scroll position after a short delay
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view may have been torn down during the delay.
                    if (webView == null) {
                        return;
                    }
                    // Scales the space below the top by the fraction: content height 4000, top 100
                    // and fraction 0.2 give 780, so the view scrolls to 880.
                    float computed = (webView.getContentHeight() - webView.getTop()) * scrollRatio;
                    int toY = (int) (webView.getTop() + computed);
                    webView.scrollTo(0, toY);
                }
            }, 100);

            WebTangramContainer owner = (WebTangramContainer) WebViewTangram.this.getOwner();
            if (owner != null) {
                owner.getListener().onPageFinished(owner, url);
            }

            super.onPageFinished(view, url);
        }
    }
}
