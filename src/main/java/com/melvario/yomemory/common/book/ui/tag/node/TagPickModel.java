/*
 * Holds the tag and ability trees shown by the tag picker, together with the current selection,
 * icon lists keyed by type code and per-node counts. The trees are filled in one of two ways. load
 * builds them from a TagShowConfig and every stored book, newest sequence first. update rebuilds
 * the tag list from an existing node list plus any book types that the list lacks. Both paths end
 * in setTagsAndAbilities, which sets the loaded flag, and getChildren later reads subtrees back by
 * matching title path keys.
 */
package com.melvario.yomemory.common.book.ui.tag.node;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.style.TagItem;
import com.melvario.yomemory.common.book.style.TagShowConfig;
import com.melvario.yomemory.common.book.ui.tag.pick.TagNameInfo;
import com.melvario.yomemory.common.book.ui.tag.pick.TagPickUtil;
import com.melvario.yomemory.common.util.KeyedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.DoubleKeyMap;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableFactory;
import org.melvario.model.Pair;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.YoClass;
import org.melvario.util.CollectionUtils;

public class TagPickModel {
    /**
     * Reuses a node whose title equals the localized other name, or appends a new plain folder
     * with that title. It then always appends a no-tag node of type YoClass.NULL under that title,
     * so calling it twice adds a second no-tag node.
     */
    public static void addDefaultTags(@NonNull final List<TagTypeShowNode> tags) {
        String otherName = YomApp.getApp().getString(R.string.common_other);
        TagTypeShowNode other = null;
        for (TagTypeShowNode node : tags) {
            if (otherName.equals(node.getTitle())) {
                other = node;
                break;
            }
        }
        if (null == other) {
            other = TagTypeShowNode.newPlainDir(otherName, Integer.MAX_VALUE, "tag");
            tags.add(other);
        }

        String noneTagName = YomApp.getApp().getResources().getString(R.string.map_layer_pick_no_tag);
        TagTypeShowNode fakeTag = TagTypeShowNode.newTypeNode
                (noneTagName, YoClass.NULL, Integer.MAX_VALUE, null, "tag", otherName);
        tags.add(fakeTag);
    }

    @Nullable
    private TagTypeShowNode selectedTag = null;
    private List<TagTypeShowNode> tags = new ArrayList<>();
    private List<TagTypeShowNode> abilities = new ArrayList<>();
    @NonNull
    private Map<String, List<DrawableDescriptor>> tagIcons = new HashMap<>();
    @NonNull
    private DoubleKeyMap<TagTypeShowNode, Long, Integer> tagCounts = new DoubleKeyMap<>();
    /**
     * Written by setTagsAndAbilities and read by isLoaded; volatile makes the latest write visible
     * to readers on other threads.
     */
    private volatile boolean loaded = false;

    public TagPickModel() {
    }

    public void update(@NonNull Map<EncryptedBook, List<TypeDescriptor>> allMyTags,
                       @NonNull List<TagTypeShowNode> orig,
                       @NonNull List<TagTypeShowNode> abilities,
                       @NonNull Map<String, List<DrawableDescriptor>> iconProvider,
                       @Nullable DoubleKeyMap<TagTypeShowNode, Long, Integer> tagCounts) {
        List<TagTypeShowNode> tags = new ArrayList<>();
        // Maps each YoClass code across all books to its book and class. A LinkedHashMap keeps
        // first-seen order, and a code repeated in a later book replaces the earlier pair but
        // keeps its position.
        Map<String, Pair<EncryptedBook, YoClass>> map = new LinkedHashMap<>();
        for (Map.Entry<EncryptedBook, List<TypeDescriptor>> entry : allMyTags.entrySet()) {
            for (TypeDescriptor c : entry.getValue()) {
                if (YoClass.class.isInstance(c)) {
                    YoClass cls = (YoClass) c;
                    String code = cls.getCode();
                    map.put(code, new Pair<>(entry.getKey(), cls));
                }
            }
        }
        TagTypeShowNode other = null;
        String otherName = YomApp.getApp().getString(R.string.common_other);
        // Every existing node is kept. Folders are checked for the other title, and each
        // non-folder's code is removed from the map, leaving only the types not yet in the list.
        for (TagTypeShowNode node : orig) {
            tags.add(node);
            if (TagTypeShowNode.Dir.Plain.class.isInstance(node)) {
                if (otherName.equals(node.getTitle())) {
                    other = node;
                }
            } else {
                String code = ((TagTypeShowNode.Node.Type2) node).getSource().getCode();
                map.remove(code);
            }
        }

        // An empty input gets a fresh tag root followed by every mapped type. Otherwise leftover
        // types go under the other folder. Example: input root, A, B and books holding A, B, C
        // leave only C, so an other folder is appended at index 3 and C at index 4.
        if (tags.isEmpty()) {
            tags.add(TagTypeShowNode.newPlainDir("tag", 0));
            for (Pair<EncryptedBook, YoClass> c : map.values()) {
                YoClass source = c.getSecond();
                tags.add(TagTypeShowNode.newTypeNode
                        (DrawableFactory.resolve(source.getNameDesc()),
                                source, tags.size(), null, "tag"));
            }
        } else {
            if (!map.isEmpty()) {
                if (other == null) {
                    other = TagTypeShowNode.newPlainDir(otherName, tags.size(), "tag");
                    tags.add(other);
                }
                for (Pair<EncryptedBook, YoClass> c : map.values()) {
                    YoClass source = c.getSecond();
                    tags.add(TagTypeShowNode.newTypeNode(
                            DrawableFactory.resolve(source.getNameDesc()),
                            source, tags.size(), null, "tag", otherName));
                }
            }
        }

        // Icons are merged into the existing map, while counts replace the old map, or clear it
        // when null.
        setTagsAndAbilities(tags, abilities);
        addTagIcons(iconProvider);
        setTagCounts(tagCounts);
    }

    @Nullable
    public TagTypeShowNode getSelectedTag() {
        return selectedTag;
    }

    /**
     * Returns the previous selection.
     */
    public TagTypeShowNode setSelectedTag(@Nullable TagTypeShowNode selectedTag) {
        TagTypeShowNode origin = this.selectedTag;
        this.selectedTag = selectedTag;
        return origin;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public List<TagTypeShowNode> getTags() {
        return tags;
    }

    public List<TagTypeShowNode> getAbilities() {
        return abilities;
    }

    /**
     * Returns null for a node with an empty path or a root other than tag or ability. Otherwise it
     * returns every node in that tree whose path is longer and whose title path key starts with
     * this node's key, so deeper descendants are included, not only direct children.
     */
    @Nullable
    public List<TagTypeShowNode> getChildren(@NonNull TagTypeShowNode node) {
        String[] path = node.getPath();
        if (CollectionUtils.isEmpty(path)) {
            return null;
        }
        List<TagTypeShowNode> result = new ArrayList<>();
        String pathKey = TagTypeShowNode.titlePathKey(node);
        Iterable<TagTypeShowNode> src;
        if ("tag".equals(path[0])) {
            src = tags;
        } else if ("ability".equals(path[0])) {
            src = abilities;
        } else {
            return null;
        }
        for (TagTypeShowNode c : src) {
            if ((path.length >= c.getPath().length) || (!TagTypeShowNode.titlePathKey(c).startsWith(pathKey))) {
                continue;
            }
            result.add(c);
        }
        return result;
    }

    /**
     * Swaps in both lists by reference and marks the model loaded; the selection, icons and counts
     * are left as they were.
     */
    private void setTagsAndAbilities(@NonNull List<TagTypeShowNode> tags,
                                     @NonNull List<TagTypeShowNode> abilities) {
        loaded = true;
        this.tags = tags;
        this.abilities = abilities;
    }

    /**
     * Returns false, leaving the model unchanged, when config is null or no books are stored;
     * otherwise it rebuilds both trees and returns true.
     */
    public boolean load(@Nullable TagShowConfig config, boolean hasMission,
                        @Nullable final TagNameInfo nameInfo) {
        if (config == null) {
            return false;
        }
        final List<EncryptedBook> books = BookFactory.Store.listAllBooks();
        if (books.isEmpty()) {
            return false;
        }
        // Orders books by sequence, highest first, using only the sign of the difference;
        // sequences 3, 9, 5 become 9, 5, 3.
        Collections.sort(books, new Comparator<EncryptedBook>() {
            @Override
            public int compare(EncryptedBook c, EncryptedBook c2) {
                long offset = c.getSequence() - c2.getSequence();
                return (offset > 0) ? -1 : ((offset == 0) ? 0 : 1);
            }
        });
        // Hands TagPickUtil the given nameInfo as its key and access to this model's selected tag
        // as its value.
        KeyedValue<TagNameInfo, TagTypeShowNode> holder = new KeyedValue<TagNameInfo, TagTypeShowNode>() {

            @Override
            public void setValue(@NonNull TagTypeShowNode node) {
                applySelection(node);
            }

            @Nullable
            @Override
            public TagTypeShowNode getValue() {
                return currentSelected();
            }

            @SuppressWarnings("ConstantConditions")
            @Nullable
            @Override
            public TagNameInfo getKey() {
                return nameInfo();
            }

            @Nullable
            public TagNameInfo nameInfo() {
                return nameInfo;
            }

            public void applySelection(@NonNull TagTypeShowNode node) {
                setSelectedTag(node);
            }

            @Nullable
            public TagTypeShowNode currentSelected() {
                return getSelectedTag();
            }

        };
        List<TagItem> tags = config.getTags();
        List<TagTypeShowNode> tagNodes = new ArrayList<>(tags.size());
        // The tag root and the named tags are added only when the config lists tags. With
        // hasMission set, the other folder and the no-tag node are appended even to an empty list,
        // in which case there is no tag root.
        if (!CollectionUtils.isEmpty(tags)) {
            tagNodes.add(TagTypeShowNode.newPlainDir("tag", 0));
            TagPickUtil.appendTagsFromNames(books, tagNodes, tags, "tag", holder);
        }
        if (hasMission) {
            addDefaultTags(tagNodes);
        }
        List<TagItem> abilities = config.getAbilities();
        List<TagTypeShowNode> abilityNodes = new ArrayList<>(abilities.size());
        // Abilities get their own ability root and are filled through appendTagsFromParents.
        if (!CollectionUtils.isEmpty(abilities)) {
            abilityNodes.add(TagTypeShowNode.newPlainDir("ability", 0));
            TagPickUtil.appendTagsFromParents(books, abilityNodes, abilities, null, "ability", holder);
        }
        setTagsAndAbilities(tagNodes, abilityNodes);
        return true;
    }

    @NonNull
    public Map<String, List<DrawableDescriptor>> getTagIcons() {
        return tagIcons;
    }

    /**
     * Merges into the existing map; a code that is already present has its list replaced.
     */
    public void addTagIcons(@NonNull Map<String, List<DrawableDescriptor>> tagIcons) {
        this.tagIcons.putAll(tagIcons);
    }

    public void addTagIcon(@NonNull String tagCode, @NonNull List<DrawableDescriptor> descriptors) {
        this.tagIcons.put(tagCode, descriptors);
    }

    @NonNull
    public DoubleKeyMap<TagTypeShowNode, Long, Integer> getTagCounts() {
        return tagCounts;
    }

    /**
     * null clears the current map in place; a non-null map is stored by reference and replaces the
     * old one.
     */
    public void setTagCounts(@Nullable DoubleKeyMap<TagTypeShowNode, Long, Integer> tagCounts) {
        if (tagCounts == null) {
            this.tagCounts.clear();
        } else {
            this.tagCounts = tagCounts;
        }
    }

    public void clearTagCounts() {
        this.tagCounts.clear();
    }
}
