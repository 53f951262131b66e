/*
 * Editor model for a tag object. It is built either from an existing object's detail model in edit
 * mode, or from a fresh snapshot of a book class in new mode. create reads the page URI to choose
 * the mode, book, class and owner. It falls back to an empty edit-mode model whenever one of these
 * is missing or cannot be resolved. oldObject keeps a duplicate of the object as loaded so edits
 * can be compared against it, and attrErrors holds an error hint per attribute code.
 */
package com.melvario.yomemory.common.book.ui.tag.edit;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.ui.day.SameDayObjects;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailModel;
import com.melvario.yomemory.common.ui.pick.PickMode;
import com.melvario.yomemory.common.util.UrlUtil;

import java.util.HashMap;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.model.AttributeMeta;
import org.melvario.model.YoClass;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

/**
 * Model of the tag edit page, in new or edit mode.
 */
public class TagEditFragment extends TagDetailModel.TagDetailEditorModel {

    /**
     * Url param, edit mode, new or edit.
     */
    public static final String EDIT_MODE_PARAM = "mode";
    /**
     * Url param, owner url.
     */
    public static final String OWNER_URL = "owner";
    /**
     * Fixed per instance: the public constructor sets EDIT and the private one sets NEW.
     */
    private final PickMode pickMode;

    /**
     * Copy of the object as it was loaded.
     */
    private DynamicObject oldObject;
    /**
     * <ul><li>key: Attribute code
     * <li>value: error message hint
     */
    private HashMap<String, String> attrErrors = new HashMap<>();
    @Nullable
    private final String ownerUrl;

    /**
     * oldObject is duplicated only when the model is already loaded. Otherwise it stays null until
     * setObject runs, and isAttrUnchanged must not be called before then.
     */
    public TagEditFragment(@NonNull final TagDetailModel model) {
        super(model);
        this.pickMode = PickMode.EDIT;
        this.ownerUrl = null;
        if (Model.LoadState.NORMAL == getStatus()) {
            this.oldObject = getObject().duplicate();
        } else {
            oldObject = null;
        }
    }

    /**
     * New-mode constructor. Its first argument is passed to the parent as the forceRemote flag.
     */
    private TagEditFragment(
            final boolean forceRemote,
            final long bookId, @Nullable final String ownerUrl,
            @NonNull final DynamicObject object,
            @NonNull final TagCache tagCache,
            @Nullable final GpsDataPlug.RouteDataPlug session, @Nullable final GpsDataPlug.TrackDataPlug trackSession,
            @Nullable final SameDayObjects sameDaySession
    ) {
        super(forceRemote, bookId, object, tagCache, session, trackSession, sameDaySession);
        this.pickMode = PickMode.NEW;
        this.ownerUrl = ownerUrl;
        this.oldObject = object.duplicate();
    }

    @NonNull
    public static TagEditFragment create(@Nullable final Uri uri, @NonNull final TagCache cache) {
        // This empty edit-mode model is what every early exit below returns.
        final TagEditFragment editFragment = new TagEditFragment(TagDetailModel.createEmpty(true, cache));
        if (uri == null) {
            return editFragment;
        }
        // Any non-empty value of this query parameter becomes the forceRemote flag of the new-mode
        // model.
        final boolean inner = !ObjectUtils.isEmpty(uri.getQueryParameter("inner_show_in_other_page"));
        final String modeStr = uri.getQueryParameter(EDIT_MODE_PARAM);
        PickMode pickMode;
        // A missing or unknown mode falls back to EDIT. valueOf is case-sensitive, so mode=NEW
        // selects new mode while mode=new or mode=foo gives edit mode.
        if (ObjectUtils.isEmpty(modeStr)) {
            pickMode = PickMode.EDIT;
        } else {
            try {
                pickMode = PickMode.valueOf(modeStr);
            } catch (final IllegalArgumentException e) {
                pickMode = PickMode.EDIT;
            }
        }

        if (PickMode.NEW == pickMode) {
            // book id, object url
            long bookId = EncryptedBook.DEFAULT_ID;
            try {
                bookId = Long.parseLong(uri.getQueryParameter("book"));
            } catch (final Exception e) {
                // stay default book id
            }
            if (EncryptedBook.DEFAULT_ID == bookId) {
                return editFragment;
            }
            final String objectUrl = UrlUtil.getObjectType(uri);
            if (ObjectUtils.isEmpty(objectUrl)) {
                return editFragment;
            }
            final String ownerUrl = uri.getQueryParameter(TagEditFragment.OWNER_URL);

            final BookAccessor book = BookFactory.editBook(bookId);
            //noinspection unchecked
            final YoClass cls = book.getRootNode().findClass(objectUrl);
            if (cls == null) {
                return editFragment;
            }
            // ownerUrl may be null. The lookup result only decides whether TagUtils.isConsistent
            // is called on the new snapshot.
            final MutableObject.MutableObjectHolder holder = book.getBookConfig().findTyped(ownerUrl);
            //noinspection unchecked
            final DynamicObject object = cls.buildSnapshot();
            if (holder != null) {
                //noinspection unchecked
                TagUtils.isConsistent(holder, object);
            }
            // In new mode, no route, track or same-day sessions are attached.
            return new TagEditFragment(inner, bookId, ownerUrl, object, cache, null, null, null);
        } else {    // view-edit mode
            final TagDetailModel model = TagDetailModel.fromUri(true, uri, cache);
            // Only a model whose status is NEED_LOAD is wrapped. Any other status returns the
            // fallback.
            if (Model.LoadState.NEED_LOAD != model.getStatus()) {
                return editFragment;
            }
            return new TagEditFragment(model);
        }
    }

    /**
     * Each new object resets the baseline copy, so later changes are measured from the object last
     * set.
     */
    @Override
    protected final void setObject(@NonNull final DynamicObject object) {
        super.setObject(object);
        this.oldObject = object.duplicate();
        markChanged(1);
    }

    boolean isNewMode() {
        return PickMode.NEW == pickMode;
    }

    /**
     * Compares loosely against the loaded copy, and requires oldObject to be set.
     */
    boolean isAttrUnchanged(@NonNull final AttributeMeta attr, final String newValue) {
        return ObjectUtils.equalsLoosely(oldObject.getAttribute(attr), newValue);
    }

    @Nullable
    String getAttrError(@NonNull final AttributeMeta attr) {
        return attrErrors.get(attr.getCode());
    }

    /**
     * A null hint is stored as a mapping to null, so getAttrError returns null for it, just as for
     * an attribute never set.
     */
    void setAttrError(@NonNull final AttributeMeta attr, @Nullable final String showError) {
        attrErrors.put(attr.getCode(), showError);
    }
}
