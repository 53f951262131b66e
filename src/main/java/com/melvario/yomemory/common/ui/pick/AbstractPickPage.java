/*
 * Base controller for pages that let the user pick items and hand them back to the calling
 * activity. notifyChanged joins the selection into a comma-separated "new_value" extra with
 * RESULT_OK when the model reports a change, or sets RESULT_CANCELED otherwise, then leaves
 * through jumpToExternalApp. A back press with changes shows a yes/no/cancel dialog under
 * exitConfirmAction. onRequestResult maps its answer: OK returns the selection, FIRST_USER
 * discards it, and CANCELED stays on the page. The toolbar's done item also returns the selection.
 */
package com.melvario.yomemory.common.ui.pick;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.ndk.Cutil;

import java.util.Set;

import org.melvario.mvc.AbstractModel;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;

public abstract class AbstractPickPage<T, M extends PickModel<T>, V extends PickView<T, M>>
        extends YomController<M, V> implements PickController {
    /**
     * Built from getPageName during construction, for example "FilePick.REQ_PICK_EXIT_CONFIRM".
     */
    protected final String exitConfirmAction;

    public AbstractPickPage() {
        setAnimationEnabled(false);
        exitConfirmAction = getPageName() + ".REQ_PICK_EXIT_CONFIRM";
    }

    @Override
    public void onRequestResult(@NonNull AbstractModel.Request request, int resultCode, Intent data) {
        final String requestName = request.name;
        if (exitConfirmAction.equals(requestName)) {
            // Cancelling the dialog keeps the page open with the selection untouched.
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            if (Activity.RESULT_FIRST_USER == resultCode) {
                releaseView();
            } else if (Activity.RESULT_OK == resultCode) {
                notifyChanged();
            }
        }
    }

    @Override
    protected boolean handleBackPress() {
        // With no change to the selection, back behaves as usual with no dialog.
        if (!getModel().isLoadable()) {
            return super.handleBackPress();
        }
        final String title = getExitTitle();
        final String desc = getExitMessage();
        // A subclass that returns an empty exit title skips the dialog.
        if (ObjectUtils.isEmpty(title)) {
            return super.handleBackPress();
        }
        UiUtil.showYesNoCancelDialog(this, title, desc, getRequestCode(exitConfirmAction));
        return true;
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        final Menu menu = toolbar.getMenu();
        menu.clear();
        String title = getModel().getTitle();
        // Without a title query parameter the app name is shown.
        if (ObjectUtils.isEmpty(title)) {
            title = Cutil.getInstance().getAppName();
        }
        toolbar.setTitle(title);
        toolbar.inflateMenu(R.menu.common_done_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (R.id.menu_done == item.getItemId()) {
                    notifyChanged();
                }
                return false;
            }
        });
        return true;
    }

    protected abstract String getExitTitle();

    protected abstract String getExitMessage();

    @Override
    public void notifyChanged() {
        if (getModel().isLoadable()) {
            final Intent intent = new Intent();
            final StringBuilder builder = new StringBuilder();
            final Set<T> objects = getModel().getSelected();
            // Items are joined with their toString in set iteration order and the trailing comma
            // is cut off, so {3, 7} gives "3,7"; an empty selection gives "".
            if (!objects.isEmpty()) {
                for (Object object : objects) {
                    builder.append(object).append(",");
                }
                intent.putExtra("new_value",
                        builder.substring(0, builder.length() - 1));
            } else {
                intent.putExtra("new_value", "");
            }
            getActivity().setResult(Activity.RESULT_OK, intent);
        } else {
            getActivity().setResult(Activity.RESULT_CANCELED);
        }
        jumpToExternalApp();
    }

    /**
     * Does nothing without an activity; otherwise it reports RESULT_CANCELED and leaves.
     */
    protected void releaseView() {
        final Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_CANCELED);
        jumpToExternalApp();
    }
}
