/*
 * Fragment view for the HTML viewer page. It inflates a pull-to-refresh layout with back, forward
 * and reload buttons and routes those actions to the navigator of the page's web container. On
 * each model event it stops the refresh spinner and applies the navbar visibility and title from
 * the parsed arguments. On the first such event it also ties the swipe layout to the web view's
 * scrolling. The button handlers capture the owning page when createView runs, so the buttons are
 * bound only if the owner exists at that moment.
 */
package com.melvario.yomemory.common.ui.html;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.ScrollEnabler;
import org.melvario.util.ObjectUtils;

class HtmlViewerFragment extends FragmentView<HtmlViewerArgs> implements
        SwipeRefreshLayout.OnRefreshListener {

    private View         buttonBox;
    private View         forwardButton;
    private View         backButton;
    private View         reloadButton;
    /**
     * Created once, on the first model event that has an owner, then reused so later events do not
     * bind the swipe layout again.
     */
    private ScrollEnabler helper = null;
    private SwipeRefreshLayout swipeLayout;

    HtmlViewerFragment(@NonNull HtmlViewerPage p) {
        super(p);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.html_viewer_fragment,
                null);

        this.swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.html_viewer_swipe);
        swipeLayout.setOnRefreshListener(this);
        // The same dark primary color is passed twice, so the refresh spinner shows a single color
        // throughout.
        swipeLayout.setColorSchemeColors(
                root.getContext().getResources().getColor(R.color.colorPrimaryDark),
                root.getContext().getResources().getColor(R.color.colorPrimaryDark));

        this.buttonBox = root.findViewById(R.id.html_viewer_btn_box);
        this.backButton = root.findViewById(R.id.html_viewer_back);
        this.forwardButton = root.findViewById(R.id.html_viewer_forward);
        this.reloadButton = root.findViewById(R.id.html_viewer_reload);

        bindButtons();

        return root;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        final HtmlViewerPage o = (HtmlViewerPage) getOwner();
        if (o == null) {
            return;
        }

        // Every model event ends a pending refresh indicator before the rest of the view is
        // updated.
        stopRefreshing();

        buttonBox.setVisibility(getModel().navbarVisible ? View.VISIBLE : View.GONE);

        final Toolbar toolbar = o.getToolbar();
        final String title = getModel().title;
        // A null or empty title leaves whatever toolbar title was already set.
        if (toolbar != null && !ObjectUtils.isEmpty(title)) {
            toolbar.setTitle(title);
        }

        if (helper == null) {
            final View webView = o.webBox.getWebView();
            helper = new ScrollEnabler(swipeLayout, webView);
            helper.enable();
        }
    }

    @Override
    public void onDestroyView() {
    }

    private void bindButtons() {
        final HtmlViewerPage o = (HtmlViewerPage) getOwner();
        if (o == null) {
            return;
        }

        // The buttons start hidden; onModelEvent shows them only when the arguments ask for a
        // navbar.
        buttonBox.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the navigator has no earlier page to return to; the forward
                // handler below follows the same pattern.
                if (o.webBox.getNavigator().canGoBack()) {
                    backButton.setEnabled(true);
                    o.webBox.getNavigator().goBack();
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (o.webBox.getNavigator().canGoForward()) {
                    backButton.setEnabled(true);
                    o.webBox.getNavigator().goForward();
                }
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                o.webBox.getNavigator().reload();
            }
        });
    }

    @Override
    public void onRefresh() {
        final HtmlViewerPage o = (HtmlViewerPage) getOwner();
        if (o == null) {
            return;
        }
        // The spinner is turned on and then cleared within this same call, right after the
        // navigator is asked to reload; the call does not wait for the page to finish.
        startRefreshing();
        o.webBox.getNavigator().reload();
        stopRefreshing();
    }

    private void startRefreshing() {
        // Changes the spinner only on the main thread; from any other thread the call does
        // nothing, and any exception thrown by the layout is swallowed.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            try {
                swipeLayout.setRefreshing(true);
            } catch (Exception e) {
            }
        }
    }

    private void stopRefreshing() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            try {
                swipeLayout.setRefreshing(false);
            } catch (Exception e) {
            }
        }
    }
}
