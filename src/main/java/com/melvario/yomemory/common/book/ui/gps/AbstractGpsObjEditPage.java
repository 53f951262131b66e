package com.melvario.yomemory.common.book.ui.gps;

import android.app.Activity;

import com.melvario.yomemory.common.book.gps.GpsItem;

import org.melvario.mvc.Flagged;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Marker2;

/**
 * A base gps data edit page which need to show the detail of a gps item. gps item may be edited. 
 *
 * @param <T> GpsItem type
 * @param <M> object model type
 * @param <V> view type
 */
@SuppressWarnings("JavaDoc")
public abstract class AbstractGpsObjEditPage<T extends GpsItem, M extends GpsObjEditState<T> & Flagged, V extends FragmentView<M>>
        extends AbstractGpsObjPage<T, M, V>
        implements Marker2 {

    /** {@inheritDoc} */
    @Override
    protected boolean handleBackPress() {

        // Without the second flag, back press falls through to the normal page handling.
        if (!getControllerModel().getFlags().isSecond()) {
            return super.handleBackPress();
        }

        // the editor flag is set: report success to the host activity
        final Activity activity = getHostActivity();
        // The host activity is null once the page is detached. The result is then skipped, but the
        // jump still happens.
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
        }

        jumpToExternalApp();

        // Returning true consumes the back press.
        return true;
    }
}
