/*
 * Base model for pick pages. It reads the page uri into a title, single or multiple selection, an
 * initial selection and a pick mode, and delegates selection state to a PickSelectionImpl.
 * Subclasses supply parseItem to turn each comma-separated "old_value" entry into an item.
 * isLoadable reports whether the selection has changed, which AbstractPickPage uses to choose
 * between returning a result and cancelling.
 */
package com.melvario.yomemory.common.ui.pick;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.PageBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

public abstract class PickModel<K> extends PageBase
        implements PickSelection<K>, Flagged {
    public static final String EDIT_MODE_PARAM = "edit_mode";
    public static final String SELECTION_PARAM = "selection";
    public static final String TITLE_PARAM = "title";
    @NonNull
    private final PickSelection.PickSelectionImpl<K> modelImpl;
    @NonNull
    private final PickMode pickMode;
    private final String title;
    private final FlagPair editorModelPlug = new FlagPair();

    protected PickModel(@Nullable Uri uri) {
        super(uri);
        // Without a uri the model allows multiple picks, has no initial selection, no title and
        // uses PICK_ADD.
        if (uri == null) {
            modelImpl = new PickSelectionImpl<>(false, null);
            pickMode = PickMode.PICK_ADD;
            title = null;
        } else {
            title = uri.getQueryParameter(TITLE_PARAM);
            boolean single = false;
            final String selection = uri.getQueryParameter(SELECTION_PARAM);
            if (!ObjectUtils.isEmpty(selection)) {
                // Only "single", in any case, selects one-item mode; "multi", any other value or
                // no value gives multiple selection.
                single = SelectionMode.SINGLE.name().equalsIgnoreCase(selection);
            }
            List<K> selected = new ArrayList<>();
            final String old = uri.getQueryParameter("old_value");
            if (!ObjectUtils.isEmpty(old)) {
                // String.split drops trailing empty entries, so "a,,b," yields "a", "" and "b";
                // parseItem sees each one and null results are skipped.
                for (String key : old.split(",")) {
                    K object = parseItem(key);
                    if (object != null) {
                        selected.add(object);
                    }
                }
            }
            modelImpl = new PickSelectionImpl<>(single, selected);
            PickMode pickMode = null;
            final String editMode = uri.getQueryParameter(EDIT_MODE_PARAM);
            if (!ObjectUtils.isEmpty(editMode)) {
                // Enum.valueOf is case-sensitive and throws IllegalArgumentException for a name
                // that is not a PickMode constant.
                pickMode = PickMode.valueOf(editMode);
            }
            this.pickMode = pickMode == null ? PickMode.PICK_ADD : pickMode;
        }
        setStatus(Model.LoadState.NEED_LOAD);
    }

    @Nullable
    protected abstract K parseItem(@NonNull String key);

    @Override
    public FlagPair getFlags() {
        return editorModelPlug;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSingle() {
        return modelImpl.isSingle();
    }

    @NonNull
    public PickMode getPickMode() {
        return pickMode;
    }

    @NonNull
    public Set<K> getSelected() {
        return modelImpl.getSelected();
    }

    @Override
    public boolean isSelected(@Nullable K t) {
        return modelImpl.isSelected(t);
    }

    @Override
    public boolean setSelected(@Nullable K t, boolean selected) {
        return modelImpl.setSelected(t, selected);
    }

    @Override
    public boolean isLoadable() {
        // Loadable here means the selection differs from its starting state, not that data still
        // needs loading.
        return modelImpl.isChanged();
    }

    public enum SelectionMode {
        SINGLE,
        MULTI,
    }
}
