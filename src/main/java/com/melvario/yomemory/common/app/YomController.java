/*
 * Base for fragment controllers whose models extend PageBase: it restores a page's UI state from
 * the author database in onCreate and stores it again in onPause, and supplies one lazily created
 * StateViewFactory as the status view provider. That factory picks an image for each load state
 * and, for a network load failure, builds a tip view with a retry button. The retry button's
 * request code is tied to a request named after the page, and the shared click listener uses that
 * name to tell a retry from other tip actions, which it forwards to the controller or to
 * FragmentFactory.
 */
package com.melvario.yomemory.common.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.UiHistoryTableManager;

import java.util.ArrayList;
import java.util.List;

import org.melvario.db.DatabaseException;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.mvc.AbstractModel;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.DialogOptions;
import org.melvario.ui.TipAction;
import org.melvario.ui.TipViewBuilder;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

/**
 * Base controller for all the YO Controller.
 */
public abstract class YomController<M extends PageBase, V extends FragmentView<M>>
        extends FragmentController<M, V> {

    /**
     * Built once during construction from getPageName(); for a page named Home it is Home.RETRY,
     * and the click listener compares request names against it to recognise the retry button.
     */
    @NonNull
    private final String retryRequestName = getPageName() + ".RETRY";

    @Override
    @NonNull
    protected TipViewBuilder getStatusViewProvider() {
        return getViewAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An invalid controller skips restoring state; onPause checks isModelInvalid instead
        // before saving.
        if (isInvalid()) {
            return;
        }
        loadUiOption();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isModelInvalid()) {
            return;
        }
        // State is saved on every pause, after the base class has handled the pause.
        saveUiOption();
    }

    private StateViewFactory<M> viewAdapter;

    @NonNull
    protected StateViewFactory<M> getViewAdapter() {
        if (viewAdapter == null) {
            viewAdapter = new StateViewFactory<>(this);
        }
        return viewAdapter;
    }

    /**
     * Final, so every subclass reports the same URL, built from yomemory, ui and the /home path.
     */
    @Override
    protected final String getPageUrl() {
        UrlBuilder pageName = new UrlBuilder("yomemory", "ui");
        pageName.setPath("/home");
        return pageName.toString();
    }

    /**
     * A database error is logged and swallowed, leaving the page with whatever state it already
     * had; saveUiOption handles failures the same way.
     */
    protected final void loadUiOption() {
        try {
            AuthorDatabaseManager.getInstance().getTable(UiHistoryTableManager.class)
                    .restoreState(this);
        } catch (DatabaseException e) {
            LogUtil.error(getPageName(), "loadUiOption() failed", e);
        }
    }

    protected final void saveUiOption() {
        try {
            AuthorDatabaseManager.getInstance().getTable(UiHistoryTableManager.class)
                    .saveState(this);
        } catch (DatabaseException e) {
            LogUtil.error(getPageName(), "saveUiOption() failed", e);
        }
    }

    public static class StateViewFactory<YM extends PageBase> extends TipViewBuilder<YM> {

        @NonNull
        protected final YomController controller;

        public StateViewFactory(@NonNull YomController controller) {
            super(controller.getHostActivity());
            this.controller = controller;
        }

        @NonNull
        @Override
        protected DrawableDescriptor getImage(@NonNull YM model,
                @Nullable DrawableDescriptor defaultImage) {
            // An image supplied by the model takes precedence over the state mapping below.
            DrawableDescriptor statusImage = model.getStatusImage();
            if (statusImage == null) {
                int dr;
                switch (model.getStatus()) {
                    case LOAD_FAILED_LOCAL:
                    case LOAD_FAILED_NET:
                        dr = R.drawable.loading_failed;
                        break;
                    case EMPTY:
                        dr = R.drawable.app_empty;
                        break;
                    case LOADING:
                        dr = R.drawable.loading_conch_64dp;
                        break;
                    // Any other state returns the caller's default image, or
                    // DrawableDescriptor.EMPTY when none is given, so the result is never null.
                    default:
                        return defaultImage == null ? DrawableDescriptor.EMPTY : defaultImage;
                }
                statusImage = DrawableDescriptor.fromResource(dr);
            }
            return statusImage;
        }

        @Nullable
        @Override
        public View createView(@NonNull YM model) {
            // Only a network failure gets the retry view; a local load failure is built by the
            // base class.
            if (Model.LoadState.LOAD_FAILED_NET == model.getStatus()) {
                return createRetryView(model);
            }
            return super.createView(model);
        }

        protected View createRetryView(@NonNull YM model) {
            Context context = getBuilderContext();
            // Without a context no view is built and null is returned.
            if (context == null) {
                return null;
            }
            List<TipAction> buttons = model.getStatusRedirects();
            // The default retry button is added only when the model offers no redirects of its
            // own; its request code is what the click listener looks up to recognise a retry.
            if (buttons.isEmpty()) {
                buttons = new ArrayList<>();
                buttons.add(new TipAction(Message2.ofResId(R.string.tip_retry), null, null,
                        controller.getRequestCode(controller.retryRequestName)));
            }
            // Title, message and image come from the model when it has them, otherwise from the
            // server-error defaults.
            DialogOptions dialogOptions = new DialogOptions.DialogOptionsBuilder()
                    .setTitle(getTitle(model, Message2.ofResId(R.string.tip_ServerError_title)))
                    .setMessage(getDescription(model, Message2.ofResId(R.string.tip_ServerError_desc)))
                    .setStyle(getImage(model, DrawableDescriptor.fromResource(R.drawable.loading_failed)))
                    .addButtons(buttons).build();
            return inflateTip(context, getContainer(), dialogOptions, clickListener);
        }

        private TipViewBuilder.OnTipButtonClickListener clickListener
                = new TipViewBuilder.OnTipButtonClickListener() {

            @Override
            public void onTipButtonClick(@NonNull TipAction action) {
                YomController controller = StateViewFactory.this.controller;
                final FragmentActivity activity = controller.getHostActivity();
                // Clicks are ignored once the controller has no host activity or when the request
                // code maps to no known request.
                if (activity == null) {
                    return;
                }
                final AbstractModel.Request request = controller.getRequest(action.getRequestCode());
                if (request == null) {
                    return;
                }
                // On retry the state switches to LOADING with a change notice only while it is
                // still LOAD_FAILED_NET, so a page already loading is not reset; the data load
                // starts in either case.
                if (controller.retryRequestName.equals(request.name)) {
                    if (Model.LoadState.LOAD_FAILED_NET == controller.getControllerModel().getStatus()) {
                        controller.getControllerModel().setStatus(Model.LoadState.LOADING);
                        controller.notifyChange("retry");
                    }
                    //noinspection unchecked
                    controller.loadDataAsync("retry");
                    return;
                }

                // A non-zero code with no URL is reported back to the controller as a result of -1
                // with no data; with a URL, the URI is opened and the code passed along with it.
                if (action.getRequestCode() != 0) {
                    if (ObjectUtils.isEmpty(action.getUrl())) {
                        controller.onRequestResult(request, -1, null);
                    } else {
                        FragmentFactory.handleUri(controller, activity, Uri.parse(action.getUrl()), false,
                                action.getRequestCode());
                    }
                } else {
                    // A zero request code opens the action's URL through the default handler,
                    // without any request code.
                    FragmentFactory.handleUriDefault(controller, activity, Uri.parse(action.getUrl()));
                }
            }
        };
    }
}
