/*
 * Decides what a web container does with a link the user follows, and handles the dialog results
 * its own redirects raise. shouldOverrideUrl sends http(s) links to openUrl and other schemes to
 * FragmentFactory.handleUri. Anything still unhandled becomes a failed-load redirect on the
 * controller's model with a back button. openUrl lets links on the configured server endpoint load
 * in place, or launches them if they end in .apk. For any other host it stores the url and shows
 * an open-with-browser redirect, and handleResult opens the stored url when that request returns
 * RESULT_OK. The controller is held through a WeakReference, so once it is collected every entry
 * point returns early.
 */
package com.melvario.yomemory.common.ui.html;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.task.NetworkConfig;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.lang.ref.WeakReference;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.mvc.AbstractModel;
import org.melvario.net.ServerConfig;

public class UrlOverrideHandler<M extends PageBase, V extends FragmentView<M>>
        extends WebTangramContainer.WebTangramListener {
    private final WeakReference<YomController<M, V>> controllerRef;
    /**
     * Built per page, so a page named "MarkdownViewer" uses "MarkdownViewer.OPEN_WITH_BROWSER",
     * and handleResult only matches requests raised by this page.
     */
    private final String openWithBrowserAction;
    private final boolean openExternal;
    /**
     * Written only by openUrl for non-endpoint links and read by openInBrowser, so a later foreign
     * link replaces the url the open-with-browser dialog will open.
     */
    private String url = null;

    public UrlOverrideHandler(@NonNull YomController<M, V> hosted, boolean openExternal) {
        controllerRef = new WeakReference<>(hosted);
        this.openExternal = openExternal;
        openWithBrowserAction = hosted.getPageName() + ".OPEN_WITH_BROWSER";
    }

    @Override
    public boolean shouldOverrideUrl(@NonNull WebTangramContainer webView,
            @NonNull String url) {
        YomController<M, V> hosted = controllerRef.get();
        // With the controller gone the load is blocked by returning true.
        if (hosted == null) {
            return true;
        }
        FragmentActivity activity = hosted.getHostActivity();
        // Without an activity, returning false leaves the web view to load the url itself.
        if (activity == null) {
            return false;
        }
        // Any url that begins with "http", https included, goes through the endpoint check in
        // openUrl.
        if (url.startsWith("http") || url.startsWith("https")) {
            return openUrl(hosted, activity, url);
        }
        final Uri uri = Uri.parse(url);
        // Other schemes are offered to the page factory first, with this handler's openExternal
        // flag passed through.
        if (FragmentFactory.handleUri(hosted, activity, uri, openExternal, 0)) {
            return true;
        }
        // An unsupported scheme turns the page into a LOAD_FAILED_NET redirect whose button raises
        // the CANCEL_URL request. Returning true keeps the web view from loading it.
        final M model = hosted.getModel();
        model.updateWithRedirect(Model.LoadState.LOAD_FAILED_NET,
                Message2.ofResId(R.string.web_url_not_support), Message2.of(url),
                DrawableDescriptor.fromResource(ThumbnailUtil.blockedAppIcon),
                Message2.ofResId(R.string.menu_back),
                hosted.getRequestCode("YomWebClient.CANCEL_URL"));
        hosted.notifyChange("shouldOverrideUrlLoading");
        return true;
    }

    /**
     * Returns true when the request was consumed. A missing controller or activity also counts as
     * consumed.
     */
    public Boolean handleResult(@NonNull AbstractModel.Request request, int resultCode, Intent data) {
        YomController<M, V> hosted = controllerRef.get();
        if (hosted == null) {
            return true;
        }
        FragmentActivity activity = hosted.getHostActivity();
        if (activity == null) {
            return true;
        }
        final String action = request.name;
        if (openWithBrowserAction.equals(action)) {
            // Only RESULT_OK opens the browser; any other code falls through to false.
            if (Activity.RESULT_OK == resultCode) {
                openInBrowser(activity);
                return true;
            }
        } else if ("YomWebClient.CANCEL_URL".equals(action)) {
            return Activity.RESULT_OK == resultCode;
        }
        return false;
    }

    /**
     * Uses the url stored by openUrl; ACTION_VIEW lets the system pick the app that handles it.
     */
    private void openInBrowser(Activity activity) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    private boolean openUrl(YomController<M, V> hosted, Activity activity,
            @NonNull String url) {
        ServerConfig serverConfig = NetworkConfig.getEndpoint();
        // On the endpoint, .apk links are handed to the system and consumed, and every other link
        // returns false so the web view loads it in place.
        if (isEndpointUrl(url, serverConfig)) {
            if (url.endsWith(".apk")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            url.endsWith("." + BookFileType.BOOK.getSuffix());
            return false;
        }
        // Stored before the redirect is shown so that openInBrowser can open it once the user
        // confirms.
        this.url = url;
        final M model = hosted.getModel();
        model.updateWithRedirect(Model.LoadState.LOAD_FAILED_NET,
                Message2.ofResId(R.string.web_url_not_support), Message2.of(url),
                DrawableDescriptor.fromResource(ThumbnailUtil.blockedAppIcon),
                Message2.ofResId(R.string.web_open_with_browser),
                hosted.getRequestCode(openWithBrowserAction));
        hosted.notifyChange("openHttp");
        return true;
    }

    private static boolean isEndpointUrl(@NonNull String url, @NonNull ServerConfig serverConfig) {
        final String host = serverConfig.getHost();
        if (!url.startsWith(serverConfig.getProtocol() + "://" + host)) {
            return false;
        }
        final String authority = Uri.parse(url).getEncodedAuthority();
        if (authority == null || host == null) {
            return false;
        }
        if (authority.equalsIgnoreCase(host)) {
            return true;
        }
        // Rejects an authority like "example.org:" with no port digits, as well as any other text
        // after the host.
        if (authority.length() <= host.length() + 1
                || !authority.regionMatches(true, 0, host + ":", 0, host.length() + 1)) {
            return false;
        }
        for (int i = host.length() + 1; i < authority.length(); i++) {
            if (!Character.isDigit(authority.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
