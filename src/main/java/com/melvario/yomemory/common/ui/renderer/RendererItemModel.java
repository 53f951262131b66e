/*
 * Model for a single renderer tab, identified by an object class code and a RendererType. The
 * editor pager creates it directly, or fromUri parses it from a Uri and returns an INVALID
 * placeholder whenever the input is rejected. After creation, applyTypeConfig supplies the layer
 * configuration and builds a sample object for the preview; index is a plain settable value.
 * Equality and hash use only the class code and the renderer key, ignoring the book, the config,
 * the object and the index.
 */
package com.melvario.yomemory.common.ui.renderer;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.util.UrlUtil;

import org.melvario.cache.FileUtils;
import org.melvario.model.Entity;
import org.melvario.model.MutableObject;
import org.melvario.model.TypedItem;
import org.melvario.model.YoClass;
import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

public class RendererItemModel extends BookDependentPageModel implements Flagged {

    /**
     * Name of the query parameter from which fromUri reads the renderer key.
     */
    public static final String RENDERER_PARAM = "renderer";

    private final FlagPair editorModelPlug = new FlagPair();
    private LayerItemHolder typeConfig;
    @NonNull
    private final String clazzCode;
    private final RendererType rendererType;
    private MutableObject.MutableObjectHolder object = null;
    private int index = 0;

    /**
     * Takes its book state from an existing BookDependentPageModel; fromUri uses this constructor
     * once the Uri has been parsed.
     */
    private RendererItemModel(@NonNull BookDependentPageModel bookModel, @NonNull String clazzCode,
                              @NonNull RendererType rendererType) {
        super(bookModel);
        this.clazzCode = clazzCode;
        this.rendererType = rendererType;
    }

    public RendererItemModel(boolean isSaved, long bookId, @NonNull String clazzCode,
                             @NonNull RendererType rendererType) {
        super(isSaved, bookId);
        this.clazzCode = clazzCode;
        this.rendererType = rendererType;
    }

    @NonNull
    public static RendererItemModel fromUri(@Nullable Uri uri) {
        // Placeholder with an empty class code, the ICON type and the default id, marked INVALID;
        // each rejected input returns this same object.
        final RendererItemModel result = new RendererItemModel(
                new BookDependentPageModel(true, TypedItem.DEFAULT_ID), "", RendererType.ICON);
        result.setStatus(Model.LoadState.INVALID);

        final BookDependentPageModel bookModel = new BookDependentPageModel(uri);
        // The Uri must yield a book model in the NEED_LOAD state; any other state returns the
        // placeholder.
        if (Model.LoadState.NEED_LOAD != bookModel.getStatus()) {
            return result;
        }

        // A null Uri returns the placeholder even if the book model reports NEED_LOAD.
        if (null == uri) {
            return result;
        }

        final String typeClassCode = UrlUtil.getObjectType(uri);
        // An empty class code returns the placeholder; the cast selects the CharSequence overload
        // of isEmpty.
        if (ObjectUtils.isEmpty((CharSequence) typeClassCode)) {
            return result;
        }

        // A missing or unknown renderer key falls back to the null default and so returns the
        // placeholder.
        RendererType type = RendererType.fromKey(uri.getQueryParameter(RENDERER_PARAM), null);
        if (null == type) {
            return result;
        }

        return new RendererItemModel(bookModel, typeClassCode, type);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || getClass() != o.getClass()) {
            return false;
        }

        RendererItemModel that = (RendererItemModel) o;

        if (!clazzCode.equals(that.clazzCode)) {
            return false;
        }

        // Types are compared by key, not by instance, matching hashCode.
        return rendererType.getKey().equals(that.rendererType.getKey());

    }

    @Override
    public int hashCode() {
        int result = clazzCode.hashCode();
        // Combines the two hashes with the usual 31 multiplier, using exactly the fields that
        // equals compares.
        result = 31 * result + rendererType.getKey().hashCode();
        return result;
    }

    @NonNull
    public String getClazzCode() {
        return clazzCode;
    }

    public RendererType getRendererType() {
        return rendererType;
    }

    public LayerItemHolder getTypeConfig() {
        return typeConfig;
    }

    /**
     * Stores the config and derives the preview object from its item: a YoClass gives its
     * snapshot, PHOTO gives a demo photo for the current author and this book, and any other item
     * leaves the object unchanged, which may be null.
     */
    void applyTypeConfig(@NonNull LayerItemHolder typeConfig) {
        this.typeConfig = typeConfig;
        if (YoClass.class.isInstance(typeConfig.getItem())) {
            this.object = ((YoClass) typeConfig.getItem()).buildSnapshot();
        } else if (ObjectType.PHOTO == typeConfig.getItem()) {
            PhotoBookItem photo = new PhotoBookItem(AuthorSession.getInstance().getAuthor().getSequence(), getBookId(),
                                                    Entity.DEFAULT_ID, Long.MAX_VALUE
            );
            // The demo photo's source is the URI of a bundled drawable resource.
            photo.setSourceFile(FileUtils.ResourceUris.resourceUriString(YomApp.getApp(), R.drawable.photo_demo));
            this.object = photo;
        }

    }

    public MutableObject.MutableObjectHolder getObject() {
        return object;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public FlagPair getFlags() {
        return editorModelPlug;
    }
}
