/*
 * A page model that names its target object with a fixed descriptor (type, gid and id) and holds
 * the loaded object once it arrives. The descriptor comes from one of three constructors: a URI
 * whose type and query parameters are parsed, explicit gid and id values, or an object that is
 * already loaded. For the first two the object starts null; the loader hands it over through
 * accept, the Consumer entry point. The ObjectDescriptor methods all delegate to the descriptor,
 * so type, sequence and id stay what they were at construction even after accept replaces the
 * object.
 */
package com.melvario.yomemory.common.book.document;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;
import com.melvario.yomemory.common.util.UrlUtil;

import org.melvario.model.Consumer;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.ObjectDescriptor.ObjectDescriptors;
import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;
import org.melvario.mvc.Model.LoadState;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public abstract class AttributiveObjectPageModel extends BookDependentPageModel
    implements Consumer<MutableObjectHolder>, ObjectDescriptor {

    private static final String LOG_TAG = "AttributiveObjectPageModel";

    private MutableObjectHolder object;

    @NonNull
    private final ObjectDescriptor descriptor;

    protected AttributiveObjectPageModel(@Nullable Uri uri) {
        super(uri);
        // Parsing only runs when the base class left the model in NEED_LOAD and a URI exists; a
        // URI that yields no type skips straight to the empty fallback descriptor.
        if (LoadState.NEED_LOAD == this.getStatus() && null != uri) {
            final String type = UrlUtil.getObjectType(uri);
            if (!ObjectUtils.isEmpty(type)) {
                final String strGid = uri.getQueryParameter("gid");
                final String strId = uri.getQueryParameter("id");

                long gid = TypedItem.DEFAULT_ID;
                long pageId = TimedKey.ZERO_ID;

                if (!ObjectUtils.isEmpty(strGid)) {
                    try {
                        gid = Long.parseLong(strGid);
                    } catch (NumberFormatException e) {
                        // A malformed value is logged and not rethrown, so gid stays DEFAULT_ID;
                        // with "gid=abc" and no id both values stay default and the fallback below
                        // is used.
                        LogUtil.error(LOG_TAG, "parse gid failed: " + strGid, e);
                    }
                }

                if (!ObjectUtils.isEmpty(strId)) {
                    try {
                        pageId = Long.parseLong(strId);
                    } catch (NumberFormatException e) {
                        LogUtil.error(LOG_TAG, "parse id failed: " + strId, e);
                    }
                }

                // At least one of gid or id must differ from its default; e.g. "gid=7" alone gives
                // a descriptor with id ZERO_ID and status NEED_LOAD.
                if (TypedItem.DEFAULT_ID != gid || TimedKey.ZERO_ID != pageId) {
                    this.descriptor = ObjectDescriptors.fromTypeGidAndId(type, gid, pageId);
                    this.setStatus(LoadState.NEED_LOAD);
                    return;
                }
            }
        }

        // Fallback descriptor with an empty type and ZERO_ID; status becomes INVALID only for a
        // null URI, otherwise it stays as the base constructor set it.
        this.descriptor = ObjectDescriptors.fromTypeAndId("", TimedKey.ZERO_ID);
        if (null == uri) {
            this.setStatus(LoadState.INVALID);
        }
    }

    protected AttributiveObjectPageModel(
        boolean authorized, long createdOnUtc, @NonNull String filePath,
        long gid,
        long objectId) {
        super(authorized, createdOnUtc);
        // The filePath argument is passed as the descriptor's type.
        this.descriptor = ObjectDescriptors.fromTypeGidAndId(filePath, gid, objectId);

        this.setStatus(LoadState.NEED_LOAD);
    }

    protected AttributiveObjectPageModel(
        boolean authorized, @NonNull EncryptedBook book, @NonNull MutableObjectHolder object) {
        super(authorized, book);
        this.object = object;
        this.descriptor = ObjectDescriptors.fromMutable(object);

        // The object is already present, so no load is needed.
        this.setStatus(LoadState.NORMAL);
    }

    public final ObjectDescriptor getDescriptor() {
        return this.descriptor;
    }

    @NonNull
    public final MutableObjectHolder getObject() {
        // Callers should check isObjectNull first, since the object is null until accept or the
        // loaded-object constructor sets it.
        if (this.isObjectNull()) {
            throw new IllegalStateException("object not initialized");
        }
        return this.object;
    }

    @Override
    public final void accept(@NonNull MutableObjectHolder object) {
        // Replaces the held object only; descriptor and load status are unchanged.
        this.object = object;
    }

    public final boolean isObjectNull() {
        return null == this.object;
    }

    @NonNull
    @Override
    public final String getType() {
        return this.descriptor.getType();
    }

    @Override
    public final long getSequence() {
        return this.descriptor.getSequence();
    }

    @Override
    public final long getId() {
        return this.descriptor.getId();
    }

}
