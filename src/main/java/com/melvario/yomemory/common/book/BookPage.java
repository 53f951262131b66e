/*
 * A page item in a book whose file type is always PAGE. It holds a title, a path of parent ids, a
 * show order, a list of show types and a CSS file id. BookPageIndexer adapts pages to
 * TreeNode.TreeNodeKey so a tree can be built from them: the node id comes from the object id, the
 * parent ids from the path, and the sort key from showOrder. PageShowType lists the ways a page
 * can be shown.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.database.AuthorSession;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.ObjectType;
import org.melvario.model.TimedKey;
import org.melvario.model.TreeNode;
import org.melvario.model.TypedItem;
import org.melvario.util.CollectionUtils;

public class BookPage extends BookFileItem {

    public static final String DATE_ATTR = "date";

    public static final String TITLE_ATTR = "title";

    private String title;

    @NonNull
    private long[] path = new long[0];

    private int showOrder = 0;

    @NonNull
    private List<PageShowType> showTypes = new ArrayList<>();

    /**
     * Defaults to TimedKey.ZERO_ID until setCssFile is called.
     */
    private long cssFile = TimedKey.ZERO_ID;

    public BookPage(long book, long gid, long id, @NonNull String title) {
        // The sequence is the current author's, taken from AuthorSession, so an author must be set
        // before a page is built. The addon ObjectType is fully qualified here because
        // org.melvario.model.ObjectType is the one imported.
        super(com.melvario.yomemory.common.addon.ObjectType.BOOK_PAGE, AuthorSession.getInstance().getAuthor().getSequence(), book,
                gid, id
        );
        this.title = title;
    }

    /**
     * The show-type list and the path array are copied into new containers, so editing the copy
     * leaves the original unchanged; the PageShowType entries themselves are shared.
     */
    public BookPage(@NonNull BookPage other) {
        super(other);
        this.title = other.getTitle();
        this.showOrder = other.showOrder;
        this.showTypes = new ArrayList<>(other.showTypes);
        this.cssFile = other.cssFile;
        this.path = new long[other.path.length];
        System.arraycopy(other.path, 0, this.path, 0, other.path.length);
    }

    public BookPage(long book, @NonNull String title) {
        // Builds a new page with a DEFAULT_ID gid and a ZERO_ID id.
        this(book, TypedItem.DEFAULT_ID, TimedKey.ZERO_ID, title);
    }

    @NonNull
    @Override
    public final BookFileType getFileType() {
        return BookFileType.PAGE;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(@NonNull String title) {
        this.title = title;
    }

    @NonNull
    public final long[] getPath() {
        // Returns the internal array itself, so writing into it changes this page.
        return path;
    }

    /**
     * A null or empty argument leaves a fresh empty array. Any other argument is copied, so the
     * caller's later writes do not reach the page.
     */
    public final void setPath(@Nullable long... path) {
        if (null == path || 0 == path.length) {
            this.path = new long[0];
            return;
        }
        this.path = new long[path.length];
        System.arraycopy(path, 0, this.path, 0, path.length);
    }

    public final int getShowOrder() {
        return showOrder;
    }

    public final void setShowOrder(int showOrder) {
        this.showOrder = showOrder;
    }

    @NonNull
    public final List<PageShowType> getShowTypes() {
        return showTypes;
    }

    public final void setShowTypes(@NonNull List<PageShowType> showTypes) {
        // The list is stored as given, not copied.
        this.showTypes = showTypes;
    }

    public final long getCssFile() {
        return cssFile;
    }

    public final void setCssFile(long cssFile) {
        this.cssFile = cssFile;
    }


    public static class BookPageIndexer implements TreeNode.TreeNodeKey {
        @Override
        public int getSortKey(@NonNull Object obj) {
            return getShowOrderOf((BookPage) obj);
        }

        @Override
        public Object[] getParentIds(@NonNull Object obj) {
            return getPathKeyArray((BookPage) obj);
        }

        @Override
        public Object getNodeId(@NonNull Object obj) {
            // The node id is the wrapped object's id, not its gid.
            return getBookKey((BookPage) obj);
        }

        public Long getBookKey(@NonNull BookPage obj) {
            return obj.getObject().getId();
        }

        public Long[] getPathKeyArray(@NonNull BookPage obj) {
            // The long[] path is boxed into Long[] to match the Object[] parent ids.
            return CollectionUtils.boxLongs(obj.getPath());
        }

        public int getShowOrderOf(@NonNull BookPage obj) {
            return obj.getShowOrder();
        }
    }


    public static class PageShowType extends ObjectType {

        public static final String TYPE_NAME = "PageShowType";

        public static final PageShowType NATIVE = new PageShowType("native",
                R.string.page_show_type_native
        );

        public static final PageShowType HTML = new PageShowType("html",
                R.string.page_show_type_html
        );

        public static final PageShowType ANIMATION = new PageShowType("animation",
                R.string.page_show_type_animation
        );

        private PageShowType(@NonNull String name, int labelRes) {
            super(TYPE_NAME, name, labelRes);
        }

        public static PageShowType findByName(@NonNull String name) {
            // Returns null when no PageShowType is registered under that name.
            PageShowType type = (PageShowType) find(TYPE_NAME, name);
            if (null != type) return type;
            return null;
        }
    }
}
