/*
 * Adds two things to a stateful page model: a list of redirect buttons tied to the current load
 * state, and a per-page UI option holder. Both update methods set the state through the superclass
 * and then replace the button list, never appending to it. They do this while holding the instance
 * lock, so a state and its buttons change together for other synchronized callers.
 */
package com.melvario.yomemory.common.app;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.TipAction;
import org.melvario.util.CollectionUtils;

public abstract class PageBase extends StatefulModel {
    @NonNull
    private final List<TipAction> statusRedirects = new ArrayList<>();

    @NonNull
    private final UiOption uiOption = new UiOption();

    protected PageBase(@Nullable Uri uri) {
        super(uri);
    }

    protected PageBase(@NonNull PageBase that) {
        super(that);
    }

    protected PageBase(boolean isRootPage) {
        super(isRootPage);
    }

    public final synchronized void updateWithRedirect(@NonNull Model.LoadState status, @Nullable Message2 message,
                                                      @Nullable Message2 description, @Nullable DrawableDescriptor status_img,
                                                      @Nullable Message2 buttonName, int buttonSN) {
        super.setState(status, message, description, status_img);
        // Clearing first means that a call without a usable button leaves no buttons behind from
        // an earlier state.
        statusRedirects.clear();
        // A button is added only when its name is non-null, is not Message2.NULL and its number is
        // nonzero. For example, a valid name with number 0 leaves the list empty.
        if (buttonName != null && !Message2.NULL.equals(buttonName) && buttonSN != 0) {
            statusRedirects.add(new TipAction(buttonName, null, null, buttonSN));
        }
    }

    public final synchronized void updateWithRedirects(@NonNull Model.LoadState status, @Nullable Message2 message,
                                                       @Nullable Message2 description, @Nullable DrawableDescriptor status_img,
                                                       @Nullable List<TipAction> buttons) {
        super.setState(status, message, description, status_img);
        statusRedirects.clear();
        // Items from buttons are copied into the owned list, so later changes to the caller's list
        // do not affect this page.
        CollectionUtils.addCollectionItems(statusRedirects, buttons);
    }

    @NonNull
    public List<TipAction> getStatusRedirects() {
        // Returns the live internal list rather than a copy, and this getter does not take the
        // lock.
        return statusRedirects;
    }

    @NonNull
    public UiOption getUiOption() {
        return uiOption;
    }

    /** @return 页面标题 */
    public String getPageTitle() {
        // Returns an empty title unless a subclass overrides this method.
        return "";
    }
}
