/*
 * Controller for the in-app HTML viewer. It parses the launch URI into viewer arguments, creates
 * the fragment view, and adds a web container plugin that renders into the html_viewer_web_box
 * area. When loading is requested, it copies the url into the web container's model and resets its
 * own status. Back presses, the toolbar refresh and close items, and request results all go
 * through the container's navigator. A URL override handler is installed as the container's
 * listener.
 */
package com.melvario.yomemory.common.ui.html;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomController;

import java.util.List;

import org.melvario.mvc.AbstractModel.Request;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.ViewController;

public class HtmlViewerPage extends YomController {

    /**
     * Set in createPlugins. handleBackPress, loadData and the menu actions use it without a null
     * check, so the plugins must be created first.
     */
    WebTangramContainer webBox;
    private UrlOverrideHandler webHelper;

    @NonNull
    @Override
    public final String getPageName() {
        return "HtmlViewer";
    }

    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return parseArgs(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createFragment();
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        final HtmlViewerArgs args = (HtmlViewerArgs) getModel();
        // Returns false without touching the toolbar when the arguments keep it hidden.
        if (!args.toolbarVisible) {
            return false;
        }

        toolbar.getMenu().clear();
        toolbar.setTitle(R.string.ui_html);
        toolbar.inflateMenu(R.menu.html_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_refresh:
                        webBox.getNavigator().reload();
                        return true;
                    case R.id.menu_close:
                        handleBack();
                        return true;
                    default:
                        return false;
                }
            }
        });

        return true;
    }

    @Override
    protected boolean handleBackPress() {
        final WebNavigator navigator = webBox.getNavigator();
        // Steps back through web history first; the default back handling runs only when there is
        // no earlier page.
        if (navigator.canGoBack()) {
            navigator.goBack();
            return true;
        }
        return super.handleBackPress();
    }

    @Override
    protected void loadData() {
        final HtmlViewerArgs args = (HtmlViewerArgs) getModel();
        final HtmlSourceModel webModel = (HtmlSourceModel) webBox.getModelDirect();

        // setPath marks the web model changed; the web view reads this path when it handles its
        // model events.
        webModel.setPath(args.url);

        // The arguments are marked normal before listeners are notified under the loadData tag.
        args.setStatus(Model.LoadState.NORMAL);

        this.notifyChange("loadData");
    }

    @NonNull
    public HtmlViewerArgs parseArgs(Uri uri) {
        return new HtmlViewerArgs(uri);
    }

    public HtmlViewerFragment createFragment() {
        return new HtmlViewerFragment(this);
    }

    @Override
    @NonNull
    protected List<ViewController<?, ?>> createPlugins() {
        List<ViewController<?, ?>> plugins = super.createPlugins();

        this.webBox = new WebTangramContainer(this,
                R.id.html_viewer_web_box);
        webHelper = new UrlOverrideHandler(this, false);
        webBox.setListener(webHelper);
        plugins.add(webBox);

        return plugins;
    }

    @Override
    public void onRequestResult(@NonNull Request request,
            int resultCode, Intent data) {
        // The view is reset and reloaded only when the handler reports that it handled the
        // request.
        if (webHelper.handleResult(request, resultCode, data)) {
            releaseView();
        }
    }

    /**
     * Resets the argument status, reloads the current web page, and notifies listeners under the
     * backToLastUrl tag.
     */
    private void releaseView() {
        final HtmlViewerArgs model = (HtmlViewerArgs) getModel();
        model.setStatus(Model.LoadState.NORMAL);
        webBox.getNavigator().reload();
        notifyChange("backToLastUrl");
    }
}
