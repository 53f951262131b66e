/*
 * Holds a page's tag filter model and book selection, each created once and never replaced.
 * loadBooks passes book access data, tag trees, icons and counts straight to the tag model's
 * update. filterByTag picks a default selected tag when none is set. Subclasses decide through
 * hasNoBooks whether any books exist, which makes filterByTag clear the tag instead.
 */
package com.melvario.yomemory.common.book.ui.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;

import org.melvario.model.DoubleKeyMap;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.TypeDescriptor;
import org.melvario.util.ObjectUtils;

import java.util.List;
import java.util.Map;

public abstract class PickModel {

    @NonNull
    private final TagPickModel tagFilter = new TagPickModel();

    @NonNull
    private final BookSelection selection = new BookSelection();

    @NonNull
    public BookSelection getSelection() {
        return selection;
    }

    public void loadBooks(@NonNull Map<EncryptedBook, List<TypeDescriptor>> accesses,
                          @NonNull List<TagTypeShowNode> tagRoots,
                          @NonNull List<TagTypeShowNode> filterRoots,
                          @NonNull Map<String, List<DrawableDescriptor>> icons,
                          @Nullable DoubleKeyMap<TagTypeShowNode, Long, Integer> tagTypeCount) {

        getTagFilter().update(accesses, tagRoots, filterRoots, icons, tagTypeCount);

    }

    public abstract boolean hasNoBooks();


    @NonNull
    public TagPickModel getTagFilter() {
        return tagFilter;
    }

    /**
     * Does nothing if a tag is already selected. It first takes the first Type2 tag whose source
     * type loosely equals the given type; an empty type matches any Type2. If none matches, the
     * fallback loop sets each Type2 in turn, so the last one stays selected. Example: with Type2
     * tags of types "a" and "b" and type "c", "b" ends up selected.
     */
    protected void filterByTag(String type) {

        if (getTagFilter().getSelectedTag() != null) {
            return;
        }

        if (hasNoBooks()) {
            getTagFilter().setSelectedTag((TagTypeShowNode) null);
            return;
        }

        final List<TagTypeShowNode> tagList = getTagFilter().getTags();

        TagTypeShowNode tag = null;

        for (TagTypeShowNode aTag : tagList) {
            if (!(aTag instanceof TagTypeShowNode.Node.Type2)) {
                continue;
            }

            final TagTypeShowNode.Node.Type2 node = (TagTypeShowNode.Node.Type2) aTag;

            if (ObjectUtils.isEmpty(type) || ObjectUtils.equalsLoosely(type, node.getSource().getType())) {
                tag = node;
                break;
            }
        }

        if (tag != null) {
            getTagFilter().setSelectedTag(tag);
            return;
        }

        for (TagTypeShowNode aTag : tagList) {
            if (!(aTag instanceof TagTypeShowNode.Node.Type2)) {
                continue;
            }

            getTagFilter().setSelectedTag(aTag);
        }

    }
}
