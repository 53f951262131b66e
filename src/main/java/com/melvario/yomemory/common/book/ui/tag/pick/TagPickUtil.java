/*
 * Static helpers for tag picking: reads and writes of the pick history table, and building flat
 * node lists for tag and ability trees from a book's tag display settings. Depth in a tree is
 * given by each node's slash-separated parent path, and each node's index is its position in the
 * flat list. Every node passes through applyTagFilter, which can record the first node matching a
 * name in a caller's holder. renderTagMarker draws a class marker through the book's layer store,
 * or falls back to the marker it was given.
 */
package com.melvario.yomemory.common.book.ui.tag.pick;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.style.BookSettings;
import com.melvario.yomemory.common.book.style.PaintConfig;
import com.melvario.yomemory.common.book.style.TagItem;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.TagPickHistoryTableManager;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.marker.CachedRenderer;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.util.KeyedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.melvario.addon.BaseAddon;
import org.melvario.model.ClassManager;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.mvc.Named;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

/**
 * Implements Named with a fixed name.
 */
public class TagPickUtil implements Named {
    // 通过book以及yoClass从历史缓存中加载数据
    public static List<DynamicObject> queryTagsByType(long bk, @NonNull YoClass yoClass) {
        return AuthorDatabaseManager.getInstance().getTable(TagPickHistoryTableManager.class)
                .listObjectsInBook(bk, yoClass);
    }

    // 通过筛选条件从历史缓存中加载数据
    public static List<DynamicObject> queryTagsByCategory(@NonNull TagTypeFilter filter) {
        return AuthorDatabaseManager.getInstance().getTable(TagPickHistoryTableManager.class)
                .listObjectsByPick(filter);
    }

    /**
     * Records the object in the history table under the given filter.
     */
    public static void saveTag(@NonNull TagTypeFilter filter, @NonNull DynamicObject dynamicObject) {
        AuthorDatabaseManager.getInstance().getTable(TagPickHistoryTableManager.class).add(filter, dynamicObject);
    }

    public static int deleteTag(@NonNull DynamicObject dynamicObject) {
        return AuthorDatabaseManager.getInstance().getTable(TagPickHistoryTableManager.class).countFor(dynamicObject);
    }

    @NonNull
    public static List<TagTypeShowNode> buildTagTree(@NonNull BookAccessor book) {
        BookSettings metadata = book.getMetadata();
        // Null metadata or a null tag list gives an empty list rather than null.
        List<TagItem> firstLevelTags = null == metadata ? null : metadata.getTagShowConfig().getTags();
        if (null == firstLevelTags) {
            return new ArrayList<>();
        }
        List<TagTypeShowNode> children = new ArrayList<>();
        // A plain root dir "tag" sits at index 0 with an empty path, and the first-level items are
        // placed under the path "tag".
        children.add(TagTypeShowNode.newPlainDir("tag", 0, new String[0]));
        TagPickUtil.appendTagNodes(book, children, firstLevelTags, "tag");
        return children;
    }

    @NonNull
    public static List<TagTypeShowNode> buildAbilityTree(@NonNull BookAccessor book) {
        BookSettings metadata = book.getMetadata();
        List<TagItem> firstLevelTags = null == metadata ? null : metadata.getTagShowConfig().getAbilities();
        if (null == firstLevelTags) {
            return new ArrayList<>();
        }
        List<TagTypeShowNode> children = new ArrayList<>();
        children.add(TagTypeShowNode.newPlainDir("ability", 0, new String[0]));
        // The top level starts with no parent abilities.
        TagPickUtil.appendAbilityNodes(book, children, firstLevelTags, null, "ability");
        return children;
    }

    private static void appendTagNodes(@NonNull BookAccessor book, @NonNull List<TagTypeShowNode> children, @NonNull List<TagItem> items, String parentPath) {
        // Wraps the single book in a list and passes no holder, so no name filter is applied.
        TagPickUtil.appendTagsFromNames(Collections.singletonList(book.getBook()), children, items, parentPath, null);
    }

    private static void appendAbilityNodes(@NonNull BookAccessor book, @NonNull List<TagTypeShowNode> children, @NonNull List<TagItem> items, @Nullable List<BaseAddon> parentAbilities, String parentPath) {
        TagPickUtil.appendTagsFromParents(Collections.singletonList(book.getBook()), children, items, parentAbilities, parentPath, null);
    }

    @NonNull
    public static TagTypeShowNode applyTagFilter(@NonNull TagTypeShowNode child, @Nullable KeyedValue<TagNameInfo, TagTypeShowNode> tagHolder) {
        if (null == tagHolder) {
            return child;
        }
        TagNameInfo nameInfo = tagHolder.getKey();
        // The holder is filled at most once: a non-null value means an earlier node already
        // matched, so the first match in list order wins.
        if (null == nameInfo || null != tagHolder.getValue()) {
            return child;
        }
        boolean match = false;
        // A single name takes precedence and is compared loosely with the node key.
        if (!ObjectUtils.isEmpty(nameInfo.singleName)) {
            match = ObjectUtils.equalsLoosely(nameInfo.singleName, TagTypeShowNode.nodeKey(child));
        } else {
            boolean p = !ObjectUtils.isEmpty(nameInfo.primaryName);
            boolean s = !ObjectUtils.isEmpty(nameInfo.secondaryName);
            if (p && s) {
                // With both names, their ability path is compared with the node's title path key.
                String key = TagTypeShowNode.abilityPath(nameInfo.primaryName, nameInfo.secondaryName);
                match = ObjectUtils.equalsLoosely(key, TagTypeShowNode.titlePathKey(child));
            } else if (p) {
                // With only a primary name, only Type2 nodes can match, by source code or resolved
                // source name; a Dir.Ability never matches here.
                if (TagTypeShowNode.Node.Type2.class.isInstance(child)) {
                    TagTypeShowNode.Node.Type2 node = (TagTypeShowNode.Node.Type2) child;
                    if (ObjectUtils.equalsLoosely(nameInfo.primaryName, node.getSource().getCode())
                            || ObjectUtils.equalsLoosely(nameInfo.primaryName, DrawableFactory.resolve(node.getSource().getNameDesc()))) {
                        match = true;
                    }
                }
            } else if (s) {
                // With only a secondary name, only ability dirs can match, by addon code or
                // resolved addon name.
                if (TagTypeShowNode.Dir.Ability.class.isInstance(child)) {
                    TagTypeShowNode.Dir.Ability node = (TagTypeShowNode.Dir.Ability) child;
                    if (ObjectUtils.equalsLoosely(nameInfo.secondaryName, node.getAddon().getCode())
                            || ObjectUtils.equalsLoosely(nameInfo.secondaryName, DrawableFactory.resolve(node.getAddon().getNameDesc()))) {
                        match = true;
                    }
                }
            }
        }
        if (match) {
            tagHolder.setValue(child);
        }
        return child;
    }

    public static void appendTagsFromNames(@NonNull List<EncryptedBook> books, @NonNull List<TagTypeShowNode> children, @NonNull List<TagItem> items, @NonNull String parentPath, @Nullable KeyedValue<TagNameInfo, TagTypeShowNode> tagHolder) {
        // Caches one BookAccessor per book sequence; the map is local to each call, so a recursive
        // call builds its own.
        LongSparseArray<BookAccessor> map = new LongSparseArray<>();
        for (TagItem tagItem : items) {
            String title = tagItem.getTitle();
            String clazz = tagItem.getType();
            PaintConfig renderer = tagItem.getPaint();
            YoClass clazzRef = null;
            // A typed item is looked up in the books in order, and the first book whose root node
            // finds the class wins; if none does, the item and its whole subtree are skipped.
            if (!ObjectUtils.isEmpty(clazz)) {
                for (EncryptedBook book : books) {
                    long key = book.getSequence();
                    BookAccessor bookRef = map.get(key);
                    if (null == bookRef) {
                        bookRef = BookFactory.getBookContext(book);
                        map.put(key, bookRef);
                    }
                    clazzRef = bookRef.getRootNode().findClass(new String[]{clazz});
                    if (null != clazzRef) {
                        break;
                    }
                }
                if (clazzRef == null) {
                    continue;
                }
            }
            boolean isTitleNotEmpty = !ObjectUtils.isEmpty(title);
            if (clazzRef != null) {
                if (!isTitleNotEmpty) {
                    // A typed item without a title takes the class's resolved name.
                    title = DrawableFactory.resolve(clazzRef.getNameDesc());
                }
            } else if (!isTitleNotEmpty) {
                // An item with neither title nor type is logged and skipped along with its
                // subtypes.
                LogUtil.warn("Book", "tag show config error: title & type both null", null);
                continue;
            }
            if (clazzRef != null) {
                // The node index is the list size before the add, i.e. its position; the parent
                // path is split into ancestors, e.g. "tag/Food" gives ["tag", "Food"].
                children.add(applyTagFilter(TagTypeShowNode.newTypeNode(title,
                        clazzRef, children.size(), renderer, parentPath.split("/")), tagHolder));
            } else {
                children.add(applyTagFilter(TagTypeShowNode.newPlainDir(title,
                        children.size(), renderer, parentPath.split("/")), tagHolder));
            }
            if (CollectionUtils.isEmpty(tagItem.getSubTypes())) {
                continue;
            }
            // Subtypes are appended straight after their parent, one level deeper, keeping the
            // list in depth-first order.
            TagPickUtil.appendTagsFromNames(books, children, tagItem.getSubTypes(), parentPath + "/" + title, tagHolder);
        }
    }

    public static void appendTagsFromParents(@NonNull List<EncryptedBook> books, @NonNull List<TagTypeShowNode> children, @NonNull List<TagItem> items, @Nullable List<BaseAddon> parentAbilities, @NonNull String parentPath, @Nullable KeyedValue<TagNameInfo, TagTypeShowNode> tagHolder) {
        ClassManager classManager;
        for (TagItem tagItem : items) {
            BaseAddon addon;
            String title = tagItem.getTitle();
            String code = tagItem.getType();
            PaintConfig renderer = tagItem.getPaint();
            // Reset for each item so that, once found, classManager belongs to the book holding
            // the addon and is used below to find its classes.
            classManager = null;
            addon = null;
            for (EncryptedBook book : books) {
                classManager = BookFactory.getBookContext(book).getRootNode();
                addon = classManager.findAddonByCode(code);
                if (null != addon) {
                    break;
                }
            }
            // Items whose code matches no addon in any book are skipped along with their subtypes.
            if (addon == null) {
                continue;
            }
            // Collects the ancestor addons plus this one; leaf class nodes receive the whole
            // chain.
            List<BaseAddon> abilities = new ArrayList<BaseAddon>();
            CollectionUtils.addCollectionItems(abilities, parentAbilities);
            abilities.add(addon);
            // An item with subtypes becomes an ability dir only if it has a title, and its
            // subtypes are built beneath it; no class nodes are added for it directly.
            if (!CollectionUtils.isEmpty(tagItem.getSubTypes())) {
                if (!ObjectUtils.isEmpty(title)) {
                    children.add(applyTagFilter(TagTypeShowNode.newAbilityDir(title,
                            addon, children.size(), renderer, parentPath.split("/")), tagHolder));
                }
                TagPickUtil.appendTagsFromParents(books, children, tagItem.getSubTypes(), abilities, parentPath + "/" + title, tagHolder);
                continue;
            }
            // A leaf without a title takes the addon's resolved name.
            if (ObjectUtils.isEmpty(title)) {
                title = DrawableFactory.resolve(addon.getNameDesc());
            }
            List<YoClass> typeForAddon = classManager.findClassesWithAddon(addon.getCode());
            // A leaf whose addon is carried by no class adds nothing, not even its dir.
            if (CollectionUtils.isEmpty(typeForAddon)) continue;
            children.add(applyTagFilter(TagTypeShowNode.newAbilityDir(title,
                    addon, children.size(), renderer, parentPath.split("/")), tagHolder));
            // Class nodes sit one level below the leaf's ability dir, each named after its class.
            String[] parentPaths = (parentPath + "/" + title).split("/");
            for (YoClass yoClass : typeForAddon) {
                children.add(applyTagFilter(TagTypeShowNode.newAbilityNode(DrawableFactory.resolve(yoClass.getNameDesc()),
                        yoClass, abilities, children.size(), renderer, parentPaths), tagHolder));
            }
        }
    }

    public static DrawableDescriptor renderTagMarker(@NonNull Context context,
                                                     @NonNull BookAccessor book, @NonNull YoClass clazz,
                                                     @NonNull RendererType markerType, @NonNull DrawableDescriptor marker) {
        // Looks up the layer item for this marker kind and class; when one exists, a cached
        // renderer builds a fresh marker from its view.
        LayerItemHolder item = book.getRatingConfig().getStore().findLayerItemByKind(markerType, clazz);
        if (null != item) {
            return new CachedRenderer<>(markerType, item.getView()).buildMarker(context, book, clazz, null, null);
        }
        LogUtil.warn("TagPickUtil", "Cannot renderer type: " + clazz.getCode(), null);
        // With no layer item, a warning is logged and the given marker is returned unchanged.
        return marker;
    }

    @Override
    @NonNull
    public String getName() {
        return "TagPickUtil";
    }
}
