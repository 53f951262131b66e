/*
 * Base controller that gathers items per book for a tag tree. collectPages dispatches on the node
 * kind: directories and the root recurse through their children, and leaf nodes are resolved by
 * the subclass through postModelChange. Merged results for a directory or the root are cached in
 * the model through putPicked and reused on the next call.
 */
package com.melvario.yomemory.common.book.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.filter.PickHost;
import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.mvc.FragmentView;
import org.melvario.util.CollectionUtils;

public abstract class BookItemSetPage<T, F extends PickModel, M extends AbstractPickedDataModel<T, F>, V extends FragmentView<M>> extends YomController<M, V>
        implements PickHost {

    /**
     * Null means the root; node kinds other than Dir and Node yield null, which callers skip.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    protected final Map<EncryptedBook, List<T>> collectPages(@Nullable TagTypeShowNode iterateNode) {
        if (null == iterateNode) return collectPagesForState(null);
        if (TagTypeShowNode.Dir.class.isInstance(iterateNode))
            return collectPagesForState((TagTypeShowNode.Dir) iterateNode);
        if (TagTypeShowNode.Node.class.isInstance(iterateNode)) {
            return postModelChange((TagTypeShowNode.Node) iterateNode);
        }
        return null;
    }

    @SuppressWarnings("ConstantConditions")
    protected final Map<EncryptedBook, List<T>> collectPagesForState(@Nullable TagTypeShowNode.Dir iterateNode) {
        final M model = getModel();
        final Map<EncryptedBook, List<T>> stateData = model.getPickedData(iterateNode);
        if (!CollectionUtils.isEmpty(stateData)) return stateData;
        final Map<EncryptedBook, List<T>> results = new HashMap<>();
        final List<TagTypeShowNode> children;
        if (null != iterateNode) {
            children = model.getPickState().getTagFilter().getChildren(iterateNode);
        } else {
            // The root has no Dir node, so its children are all top-level tags followed by all
            // abilities.
            children = new ArrayList<>(model.getPickState().getTagFilter().getTags());
            children.addAll(model.getPickState().getTagFilter().getAbilities());
        }
        if (CollectionUtils.isEmpty(children)) return results;
        for (final TagTypeShowNode child : children) {
            if (null == child) continue;
            final Map<EncryptedBook, List<T>> childData = collectPages(child);
            if (childData == null) continue;
            for (Map.Entry<EncryptedBook, List<T>> e : childData.entrySet()) {
                CollectionUtils.addAllToList(results, e.getKey(), (Collection) e.getValue());
            }
        }
        model.putPicked(TagTypeShowNode.nodeKey(iterateNode), results);
        return results;
    }

    /**
     * Supplies the items for one leaf node; the result is not cached by this class.
     */
    protected abstract Map<EncryptedBook, List<T>> postModelChange(@NonNull TagTypeShowNode.Node node);
}
