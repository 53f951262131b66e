/*
 * Loads the tag filter for a page that shows a single book. It seeds the selection with that book
 * if the selection is empty, collects the book's marker classes that carry a Position addon, and
 * renders a marker icon for each primary tag. It then fills a per-book usage map, picks a default
 * tag and hands everything to the pick model. Subclasses supply the primary and secondary tag
 * lists and a weight for each tag, and pickTag uses those weights. loadFilter returns early once
 * the filter is loaded, and it brackets its work with loader start, mark and stop calls.
 */
package com.melvario.yomemory.common.book.ui.filter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.tag.pick.TagNameInfo;
import com.melvario.yomemory.common.book.ui.tag.pick.TagPickUtil;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.util.KeyedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.ClassManager;
import org.melvario.model.DoubleKeyMap;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.YoClass;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.mvc.Named;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;

public abstract class SingleBookFilterPagePlug<M extends PageBase & PickSource,
        C extends YomController<M, ? extends FragmentView<M>>>
        extends PickPageBase<M, C> implements Named {

    @NonNull
    protected final BookAccessor book;

    public SingleBookFilterPagePlug(
            @NonNull C controller,
            @NonNull PickHost host,
            @NonNull BookAccessor book) {
        super(controller, host);
        this.book = book;
    }

    /**
     * Returns true when the filter is loaded, including when it was already loaded. Returns false
     * when the book has no classes to show, after setting the model to EMPTY and posting a change
     * event.
     */
    public boolean loadFilter() {
        M model;
        PickModel pickModel;
        controller.getLoader().start("loadFilter");
        try {
            model = controller.getControllerModel();
            pickModel = model.getPickState();
            // Only an empty selection is seeded, so books the user already picked are kept.
            if (pickModel.getSelection().isEmpty()) {
                pickModel.getSelection().addBooks(book.getBook());
            }
            final TagPickModel pickFilter = pickModel.getTagFilter();
            if (pickFilter.isLoaded()) {
                return true;
            }
            final Map<EncryptedBook, List<TypeDescriptor>> classes = buildBookTagMap();
            // The map has one entry for this book, so the empty check is decided by that book's
            // list of positioned marker classes.
            if (CollectionUtils.isAllEmpty(classes)) {
                LogUtil.warn(controller.getName(), "no class could show in map in book", null);
                model.setStatus(Model.LoadState.EMPTY);
                controller.postModelChange(new Model.ChangeEvent(
                        controller.getName() + ".loadFilter()",
                        256,
                        0,
                        0
                ));
                return false;
            }
            final Context context = controller.getContext();
            // Raw map from type name to a one-element list holding the rendered marker for that
            // type.
            final Map tagIcons = new HashMap<>();
            final ClassManager allStores = book.getRootNode();
            final List<TagTypeShowNode> showTags = getPrimaryTags();

            controller.getLoader().mark("loadTagShowConfig");
            for (TagTypeShowNode showTag : showTags) {
                // Only Node entries carry a source class; other show nodes get no icon.
                if (!(showTag instanceof TagTypeShowNode.Node)) {
                    continue;
                }

                final TagTypeShowNode.Node descriptorTag =
                        (TagTypeShowNode.Node) showTag;
                final String typeName = descriptorTag.getSource().getType();
                // The NULL class is matched by identity and rendered with the app_welcome
                // drawable, without a lookup. Other types are looked up in the book's root class
                // manager, and unknown names get no icon entry.
                if (YoClass.NULL == descriptorTag.getSource()) {
                    tagIcons.put(typeName, Collections.singletonList(
                            TagPickUtil.renderTagMarker(context,
                                    book,
                                    YoClass.NULL,
                                    RendererType.MARKER,
                                    DrawableDescriptor.fromResource(R.drawable.app_welcome))));
                } else {
                    final YoClass yoClass = allStores.findClass(typeName);
                    if (yoClass == null) {
                        // IGNORE ILLEGAL TAG
                        continue;
                    }
                    tagIcons.put(descriptorTag.getSource().getType(),
                            Collections.singletonList(TagPickUtil.renderTagMarker(context, book,
                                    yoClass,
                                    RendererType.MARKER,
                                    DrawableDescriptor.fromResource(R.drawable.app_empty))));
                }
            }
            controller.getLoader().mark("rendererTypeIcon");

            final DoubleKeyMap<TagTypeShowNode, Long, Integer> tagMap = new
                    DoubleKeyMap<>();

            // findDefaultTag also fills tagMap as it scans, so it must run before loadBooks.
            // loadBooks receives null when no tag was recorded.
            final TagTypeShowNode defaultTag = findDefaultTag(tagMap);

            pickModel.loadBooks(
                    classes,
                    showTags,
                    getSecondaryTags(),
                    tagIcons,
                    tagMap.isEmpty() ? null : tagMap);
            controller.getLoader().mark("loadNumber");

            if (defaultTag != null) {
                pickFilter.setSelectedTag(defaultTag);
            } else {
                model.getSelectedTag();
            }
        } finally {
            // Runs in finally, so the loader is stopped on the early returns as well.
            controller.getLoader().stop("loadFilter");
        }
        return true;
    }

    /**
     * Picks the default tag from the primary tags first, then from the secondary tags.
     */
    @Nullable
    private TagTypeShowNode findDefaultTag(
            @NonNull DoubleKeyMap<TagTypeShowNode, Long, Integer> tagMap) {
        // Both lists are always scanned, because pickTag records counts into tagMap for each of
        // them; the primary result wins when both find a tag.
        final TagTypeShowNode primaryTag = pickTag(tagMap, getPrimaryTags());
        final TagTypeShowNode secondaryTag = pickTag(tagMap, getSecondaryTags());
        return primaryTag != null ? primaryTag : secondaryTag;
    }

    @Nullable
    private TagTypeShowNode pickTag(
            @NonNull DoubleKeyMap<TagTypeShowNode, Long, Integer> tagMap,
            @NonNull List<TagTypeShowNode> showTags) {
        // Each tag is first offered to the picked-tag filter, if a picker is set, and then Node
        // tags are weighed. Negative weights are skipped; the rest go into tagMap under this
        // book's sequence, and the first positive weight becomes the default. Example: weights 0,
        // 3, 5 record all three and make the second the default, unless the picker matched a tag,
        // which is returned instead.
        TagTypeShowNode defaultTag = null;
        final long bookSequence = book.getBook().getSequence();
        final TagNameInfo pickedInfo = ((PickSource) controller.getControllerModel()).getTagPicker();
        final KeyedValue<TagNameInfo, TagTypeShowNode> pickedValue =
                new KeyedValue<TagNameInfo, TagTypeShowNode>() {
                    // Holds whatever tag applyTagFilter stores for the picker info; it stays null
                    // when nothing matches.
                    TagTypeShowNode value = null;

                    @Override
                    public void setValue(@NonNull TagTypeShowNode value) {
                        this.value = value;
                    }

                    @Nullable
                    @Override
                    public TagTypeShowNode getValue() {
                        return value;
                    }

                    @Nullable
                    @Override
                    public TagNameInfo getKey() {
                        return pickedInfo;
                    }

                };

        for (TagTypeShowNode showTag : showTags) {
            // The filter is applied to every tag, including non-Node ones, before the Node check,
            // so a match can come from any entry.
            if (pickedInfo != null) {
                // pick specific tag
                TagPickUtil.applyTagFilter(showTag, pickedValue);
            }
            if (!(showTag instanceof TagTypeShowNode.Node)) {
                continue;
            }

            final TagTypeShowNode.Node showNode = (TagTypeShowNode.Node) showTag;
            final int usageCount = getTagWeight(showNode);
            if (usageCount < 0) {
                continue;
            }

            if (usageCount > 0 && defaultTag == null) {
                defaultTag = showNode;
            }
            tagMap.put(showNode, bookSequence, usageCount);
        }

        if (pickedValue.getValue() != null) {
            return pickedValue.getValue();
        }
        return defaultTag;
    }

    @NonNull
    private Map<EncryptedBook, List<TypeDescriptor>> buildBookTagMap() {
        final Map<EncryptedBook, List<TypeDescriptor>> map =
                new HashMap<>();
        // Exactly one entry, keyed by this book.
        final List<TypeDescriptor> displayClasses = loadMarkers(book);
        map.put(book.getBook(), displayClasses);

        return map;
    }

    protected List<TypeDescriptor> loadMarkers(@NonNull BookAccessor book) {
        // Keeps only descriptors that are YoClass instances with a Position addon; the list is
        // sized to the full descriptor count as an upper bound.
        final List<? extends TypeDescriptor> descriptors = book.getRatingConfig().getStore()
                .getLayerItems(RendererType.MARKER);
        final List<TypeDescriptor> allTags =
                new ArrayList<>(descriptors.size());

        // only classes that carry a position
        for (TypeDescriptor descriptor : descriptors) {
            if (!(descriptor instanceof YoClass)) {
                continue;
            }

            final YoClass yoClass = (YoClass) descriptor;
            if (yoClass.findAddon("Position") == null) {
                continue;
            }

            allTags.add(descriptor);
        }
        return allTags;
    }

    /**
     * A negative weight excludes the tag from the usage map. Zero records it but never makes it
     * the default, and a positive weight makes it eligible as the default.
     */
    protected abstract int getTagWeight(@NonNull TagTypeShowNode.Node showTag);

    @NonNull
    protected abstract List<TagTypeShowNode> getPrimaryTags();

    @NonNull
    protected abstract List<TagTypeShowNode> getSecondaryTags();

    @NonNull
    @Override
    public String getName() {
        // A fixed name, and the class name in the text, the same for every subclass.
        return "SingleBookFilterPagePlug";
    }

}
