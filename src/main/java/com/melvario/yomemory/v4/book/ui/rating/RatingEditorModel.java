/*
 * Extends the rating page model with editor state: the object whose ratings are being edited and a
 * flag pair exposed through the Flagged interface. RatingEditorPageV4 sets the target object while
 * loading, reads it when saving an attribute and enables the second flag after a successful save.
 */
package com.melvario.yomemory.v4.book.ui.rating;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.tag.TagCache;

import org.melvario.model.IdentifiedHolder;
import org.melvario.model.ObjectDescriptor;
import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;

public class RatingEditorModel extends RatingPageModel implements Flagged {

    /**
     * Bit 4, value 16, which is separate from ATTR_STAR_CHANGE (bit 3, value 8), so the two can be
     * combined in one mask.
     */
    static final int ATTR_SIMPLE_CHANGE = 1 << 4;

    static final int ATTR_STAR_CHANGE = 1 << 3;

    /**
     * Null until the page's loadData resolves the descriptor to an IdentifiedHolder.
     */
    private IdentifiedHolder targetObject;

    /**
     * Created once and returned by getFlags, so every caller shares the same flag state.
     */
    private final FlagPair editorModelPlug = new FlagPair();

    public RatingEditorModel(@Nullable Uri modelUri, @NonNull TagCache tagCache) {
        super(modelUri, tagCache);
    }

    public RatingEditorModel(boolean isNew, long bookId, @NonNull TagCache tagCache, @NonNull ObjectDescriptor objectDescriptor) {
        super(isNew, bookId, tagCache, objectDescriptor);
    }

    @Override
    public FlagPair getFlags() {
        return editorModelPlug;
    }

    public IdentifiedHolder getTargetObject() {
        return targetObject;
    }

    public void setTargetObject(IdentifiedHolder targetObject) {
        this.targetObject = targetObject;
    }
}
