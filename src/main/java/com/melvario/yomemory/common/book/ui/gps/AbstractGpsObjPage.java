package com.melvario.yomemory.common.book.ui.gps;

import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.gps.GpsItem;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model.LoadState;

/**
 * A base gps data view page which need to show the detail of a gps item.
 *
 * @param <T> gps item type
 * @param <M> object model type
 * @param <V> view type
 */
@SuppressWarnings("JavaDoc")
public abstract class AbstractGpsObjPage<T extends GpsItem, M extends GpsObjEditState<T>,
        V extends FragmentView<M>>
        extends BookDependentPage<M, V>
        implements GpsEditDataSource<T> {

    @Override
    protected void loadData() {

        final M model = getControllerModel();

        // A null lookup and any thrown exception end the same way: a local load failure plus a
        // change notification.
        try {

            @SuppressWarnings("unchecked")
            final T gpsItem =
                    getEditSource().findObjectById(model.getTargetId());

            if (gpsItem == null) {
                model.setStatus(LoadState.LOAD_FAILED_LOCAL);
                notifyChange("loadData");
                return;
            }

            // On success only the target is stored. Setting the status and notifying are left to
            // subclasses.
            model.setTargetInfo(gpsItem);

        } catch (final Exception ignore) {
            model.setStatus(LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadData");
        }
    }

}
