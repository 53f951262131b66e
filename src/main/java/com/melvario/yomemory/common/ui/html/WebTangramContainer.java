/*
 * Controller plugin that owns a web view component and its HtmlSourceModel, creating a
 * WebViewTangram as its content view. Show and hide callbacks are passed on to the content view
 * when it implements them. The content view also serves as the WebNavigator. A listener receives
 * page start, page finish and URL override callbacks; it is never null, and the default instance
 * does nothing and lets every URL load.
 */
package com.melvario.yomemory.common.ui.html;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ViewController;
import org.melvario.mvc.ViewModel;
import org.melvario.ui.ActivityProvider;
import org.melvario.ui.ShowHideCallback;

public class WebTangramContainer extends ViewController
        implements
        ShowHideCallback {

    @NonNull
    private WebTangramListener listener = new WebTangramListener();

    public WebTangramContainer(@NonNull ActivityProvider activity, int layoutId) {
        super(activity, layoutId);
    }

    @NonNull
    @Override
    public String getName() {
        return "WebTangram";
    }

    @NonNull
    public HtmlSourceModel newModel() {
        return new HtmlSourceModel();
    }

    @Override
    @NonNull
    public ViewModel createModel() {
        return newModel();
    }

    @Override
    public ModelHost createMvcView() {
        return createView();
    }

    /**
     * Override this to supply a different web view component; the navigator and web view getters
     * cast the content view, so the result must be an HtmlTangramView.
     */
    public HtmlTangramView createView() {
        return new WebViewTangram(this);
    }

    @Override
    public void onShow() {
        final HtmlTangramView view = (HtmlTangramView) getContentView();
        // isInstance is false for a null content view, so the call is skipped until a view exists.
        if (ShowHideCallback.class
                .isInstance(view)) {
            ((ShowHideCallback) view).onShow();
        }
    }

    @Override
    public void onHide() {
        final HtmlTangramView view = (HtmlTangramView) getContentView();
        if (ShowHideCallback.class
                .isInstance(view)) {
            ((ShowHideCallback) view).onHide();
        }
    }

    /**
     * Casts whatever content view the base controller holds; the HtmlTangramView created here
     * implements WebNavigator.
     */
    public WebNavigator getNavigator() {
        return (WebNavigator) getContentView();
    }

    @NonNull
    WebTangramListener getListener() {
        return listener;
    }

    /**
     * Passing null installs a fresh do-nothing listener, which keeps getListener non-null.
     */
    public void setListener(@Nullable WebTangramListener listener) {
        if (listener == null) {
            listener = new WebTangramListener();
        }
        this.listener = listener;
    }

    public View getWebView() {
        return ((HtmlTangramView) getContentView()).getWebView();
    }

    public static class WebTangramListener {

        public void onPageStarted(@NonNull WebTangramContainer container,
                @NonNull String url, @Nullable Bitmap favicon) {
        }

        public void onPageFinished(@NonNull WebTangramContainer container, @NonNull String url) {
        }

        /**
         * Returning false lets the web view load the url itself, while true tells it the listener
         * took over.
         */
        public boolean shouldOverrideUrl(@NonNull WebTangramContainer container,
                @NonNull String url) {
            return false;
        }
    }
}
