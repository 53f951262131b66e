/*
 * Holds the id and the loaded data of the GPS item a page is editing. It is built from an id, from
 * an already loaded item, or from a URI whose "id" query parameter gives the id.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;

import org.melvario.model.ObjectKey;
import org.melvario.mvc.Model;

public class GpsObjEditState<T extends GpsItem> extends BookDependentPageModel {
    public static final String ID_PARAM = "id";

    private final long targetId;
    private T targetInfo;

    public GpsObjEditState(boolean editable, @NonNull BookAccessor bookAccessor, long targetId) {
        super(editable, bookAccessor);
        this.targetId = targetId;
    }

    public GpsObjEditState(boolean editable, @NonNull BookAccessor bookAccessor,
                           @NonNull T targetInfo) {
        super(editable, bookAccessor);
        this.targetId = targetInfo.getPlug().getId();
        this.targetInfo = targetInfo;
    }

    public GpsObjEditState(@Nullable Uri initUri) {
        super(initUri);
        // Only a URI-built model that still needs loading reads the id; otherwise the id is
        // ZERO_ID.
        if (Model.LoadState.NEED_LOAD == getStatus() && null != initUri) {
            String idstr = initUri.getQueryParameter(ID_PARAM);
            long id = ObjectKey.ZERO_ID;
            try {
                id = Long.parseLong(idstr);
                setStatus(Model.LoadState.NEED_LOAD);
            } catch (NumberFormatException e) {
                setStatus(Model.LoadState.INVALID);
            }
            targetId = id;
        } else {
            targetId = ObjectKey.ZERO_ID;
        }
    }

    public long getTargetId() {
        return targetId;
    }

    public T getTargetInfo() {
        return targetInfo;
    }

    public void setTargetInfo(@NonNull T targetInfo) {
        this.targetInfo = targetInfo;
        // Every replacement of the item is reported through markChanged(-1).
        markChanged(-1);
    }
}
