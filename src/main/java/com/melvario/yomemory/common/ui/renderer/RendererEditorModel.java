/*
 * Page model behind the renderer editor. It holds the tag picker state shown in the drawer and a
 * map from object class code to the renderer types that class offers, which the view reads to
 * build one tab per type. The FlagPair returned by getFlags fulfils the Flagged interface.
 */
package com.melvario.yomemory.common.ui.renderer;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.BookDependentPageModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickModel;
import com.melvario.yomemory.common.marker.RendererType;

import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RendererEditorModel extends BookDependentPageModel implements Flagged {

    private final FlagPair editorModelPlug = new FlagPair();
    @NonNull
    private final TagPickModel tagFilterConfig = new TagPickModel();
    @NonNull
    private Map<String, List<RendererType>> classRenderer = Collections.emptyMap();

    protected RendererEditorModel(@Nullable Uri uri) {
        super(uri);
    }

    @Override
    public FlagPair getFlags() {
        return editorModelPlug;
    }

    @NonNull
    public TagPickModel getTagFilterConfig() {
        return tagFilterConfig;
    }

    @NonNull
    public Map<String, List<RendererType>> getClassRenderer() {
        return classRenderer;
    }

    /**
     * Stores an unmodifiable view of the caller's map, not a copy, so callers of getClassRenderer
     * cannot change it, but later changes made by the owner of the original map still show
     * through.
     */
    public void setClassRenderer(@NonNull Map<String, List<RendererType>> classRenderer) {
        this.classRenderer = Collections.unmodifiableMap(classRenderer);
    }
}
