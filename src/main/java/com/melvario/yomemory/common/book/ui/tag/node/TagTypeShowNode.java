/*
 * Models the entries of a tag tree: directory nodes, plain or bound to one addon, and class nodes,
 * for a YoClass alone or with a list of addons. Each node carries a title, an int type, an
 * optional PaintConfig and a string path. Instances are made through the static factories, since
 * every constructor is private except Node.Ability's. Equality and hashing use only title and
 * path, while nodeKey builds a string key whose form depends on the node's kind.
 */
package com.melvario.yomemory.common.book.ui.tag.node;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.style.PaintConfig;

import java.util.Arrays;
import java.util.List;

import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.addon.BaseAddon;
import org.melvario.util.ObjectUtils;

/**
 * The node displayed for tag.
 */
public abstract class TagTypeShowNode {
    @NonNull
    private final String title;
    @NonNull
    private final String[] path;
    private int type;
    @Nullable
    private PaintConfig tag;

    private TagTypeShowNode(@NonNull final String title,
                            final int type,
                            @Nullable final PaintConfig tag,
                            final String... path) {
        this.title = title;
        this.type = type;
        this.tag = tag;
        // A null varargs array becomes an empty path, so getPath never returns null; a non-null
        // array is stored as given, not copied.
        this.path = path == null ? new String[0] : path;
    }

    /**
     * Creates a {@link Dir.Plain} node without paint config.
     */
    public static Dir.Plain newPlainDir(@NonNull final String title, final int type,
                                        final String... path) {
        // Same as the four-argument overload with no paint config.
        return newPlainDir(title, type, null, path);
    }

    /**
     * Creates a {@link Dir.Plain} node.
     */
    public static Dir.Plain newPlainDir(@NonNull final String title, final int type,
                                        @Nullable final PaintConfig tag,
                                        final String... path) {
        return new Dir.Plain(title, type, tag, path);
    }

    public static Dir.Ability newAbilityDir(@NonNull final String title,
                                            @NonNull final BaseAddon addon,
                                            final int type,
                                            @Nullable final PaintConfig tag,
                                            final String... path) {
        return new Dir.Ability(title, addon, type, tag, path);
    }

    public static Node.Type2 newTypeNode(@NonNull final String title, @NonNull final YoClass clazz,
                                         final int type, @Nullable final PaintConfig tag,
                                         final String... path) {
        return new Node.Type2(title, clazz, type, tag, path);
    }

    public static Node.Ability newAbilityNode(@NonNull final String title,
                                              @NonNull final YoClass clazz,
                                              @NonNull final List<BaseAddon> addons, final int type,
                                              @Nullable final PaintConfig tag, final String... path) {
        return new Node.Ability(title, clazz, addons, type, tag, path);
    }

    /**
     * Get the unique key based on title tree path
     *
     * @param node The node to calc its key.
     * @return The unique key for the node based on the path and title
     */
    public static String titlePathKey(@NonNull final TagTypeShowNode node) {
        // Joins the path with "/", then joins that result and the title with "/". For example,
        // path [a, b] and title c give "a/b/c".
        return ObjectUtils.Joiner.join("/", new String[]{ObjectUtils.Joiner.join("/", node.getPath()),
                node.getTitle()});
    }

    public static String abilityPath(@NonNull final String name, @NonNull final String addonName) {
        // For example, name n and addon name x give "ability/x/n".
        return ObjectUtils.Joiner.join("/", new String[]{"ability", addonName, name});
    }

    @NonNull
    public static String sourceName(@NonNull final YoClass clazz) {
        return DrawableFactory.resolve(clazz.getNameDesc());
    }

    @NonNull
    public static String nodeKey(@Nullable final TagTypeShowNode node) {
        if (node == null) {
            return emptyString();
        }
        if (Node.Type2.class.isInstance(node)) {
            return sourceName(((Node.Type2) node).getSource());
        }
        final String titleKey = titlePathKey(node);
        if (Dir.class.isInstance(node)) {
            return titleKey;
        }
        if (Node.Ability.class.isInstance(node)) {
            final Node.Ability abilityNode = (Node.Ability) node;

            final StringBuilder sb = new StringBuilder();
            sb.append(titleKey).append(":");
            for (final BaseAddon addon : abilityNode.getAddons()) {
                sb.append(addon.getType()).append(",");
            }
            return sb.toString();
        }
        return "";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class, so a Dir.Plain never equals a Dir.Ability with
        // the same title and path.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final TagTypeShowNode that = (TagTypeShowNode) o;

        if (!title.equals(that.title)) {
            return false;
        }
        // Type, tag, source and addons are ignored, so two Type2 nodes with equal title and path
        // but different classes are equal.
        return Arrays.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal nodes hash alike.
        int result = title.hashCode();
        result = 31 * result + Arrays.hashCode(path);
        return result;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @Nullable
    public PaintConfig getTag() {
        return tag;
    }

    @NonNull
    public final String[] getPath() {
        // Returns the stored array itself; changing its elements changes this node's equality and
        // hash.
        return path;
    }

    @NonNull
    public static String emptyString() {
        return "";
    }

    /**
     * A dir node.
     */
    public abstract static class Dir extends TagTypeShowNode {
        /**
         * Private constructor, so only the nested Plain and Ability classes can extend Dir.
         */
        private Dir(@NonNull final String title, final int type,
                    @Nullable final PaintConfig tag,
                    final String... path) {
            super(title, type, tag, path);
        }

        /**
         * A dir node bound to an addon.
         */
        public static class Ability extends Dir {
            @NonNull
            private final BaseAddon addon;

            private Ability(@NonNull final String title, @NonNull final BaseAddon addon,
                            final int type, @Nullable final PaintConfig tag,
                            final String... path) {
                super(title, type, tag, path);
                this.addon = addon;
            }

            @NonNull
            public BaseAddon getAddon() {
                return addon;
            }

            @Override
            @SuppressWarnings("StringBufferReplaceableByString")
            public String toString() {
                // Path elements are joined with commas here, unlike the "/" used for keys.
                final StringBuilder sb = new StringBuilder("TagTypeShowNode.Dir.Ability{");
                sb.append("title=").append(getTitle());
                sb.append(", path=").append(ObjectUtils.Joiner.join(",", getPath()));
                sb.append(", addon=").append(addon.getType());
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * A plain dir node.
         */
        public static class Plain extends Dir {

            private Plain(@NonNull final String title, final int type,
                          @Nullable final PaintConfig tag, final String... path) {
                super(title, type, tag, path);
            }

            @Override
            @SuppressWarnings("StringBufferReplaceableByString")
            public String toString() {
                final StringBuilder sb = new StringBuilder("TagTypeShowNode.Dir.Plain{");
                sb.append("title=").append(getTitle());
                sb.append(", path=").append(ObjectUtils.Joiner.join(",", getPath()));
                sb.append('}');
                return sb.toString();
            }
        }
    }

    /**
     * A node for a {@link YoClass}.
     */
    public static class Node extends TagTypeShowNode {
        @NonNull
        private final YoClass source;
        /**
         * Built once from the class in the constructor and not read by any code here.
         */
        @SuppressWarnings("unused")
        private final DynamicObject sourceType;

        private Node(@NonNull final String title, @NonNull final YoClass source, final int type,
                     @Nullable final PaintConfig tag, final String... path) {
            super(title, type, tag, path);
            this.source = source;
            this.sourceType = source.buildSnapshot();
        }

        @NonNull
        public YoClass getSource() {
            return source;
        }

        /**
         * A node for the class itself.
         */
        public static class Type2 extends Node {
            private Type2(@NonNull final String title, @NonNull final YoClass source,
                          final int type,
                          @Nullable final PaintConfig tag, final String... path) {
                super(title, source, type, tag, path);
            }

            @Override
            public String toString() {
                // Prints only the class's type, not the title or path.
                return "TagTypeShowNode.Node.Type{clazz=" +
                        getSource().getType() +
                        '}';
            }
        }

        /**
         * A node for a {@link YoClass} together with its {@link BaseAddon}s.
         */
        public static class Ability extends Node {
            /**
             * Kept as passed in. toString reads the first element, so it expects at least one
             * addon.
             */
            private final List<BaseAddon> addons;

            /**
             * Unlike the other node constructors, this one is public, so it can be called without
             * the newAbilityNode factory.
             */
            public Ability(@NonNull final String title, @NonNull final YoClass source,
                           @NonNull final List<BaseAddon> addons, final int type,
                           @Nullable final PaintConfig tag, final String... path) {
                super(title, source, type, tag, path);
                this.addons = addons;
            }

            @Override
            public String toString() {
                return "TagTypeShowNode.Node.Ability{clazz=" +
                        getSource().getType() +
                        "addon=" +
                        addons.get(0).getType() +
                        '}';
            }

            @NonNull
            public List<BaseAddon> getAddons() {
                return addons;
            }
        }
    }
}
