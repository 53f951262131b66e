package com.melvario.yomemory.common.book.context;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.ui.book.map.PageTrack;

import java.io.Serializable;
import java.util.List;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeSpan;

/**
 * {@link PageType} is page type handler of a {@link BookAccessor book}
 *
 * @param <P>  page class
 * @param <BA> book access class
 */
public abstract class PageType<P extends BookPage, BA extends BookAccessor> extends BookHolder<BA> {

    /**
     * PLAIN_TYPE takes the one-argument defaults: no content type, and add is true. QUOTE_TYPE
     * carries the content type "YoObject" with add false. Both names are read from string
     * resources through the app context when the class loads, so the app context must exist first.
     * createPage matches the caller's type against these names.
     */
    public static final PageTypeInfo
            PLAIN_TYPE = new PageTypeInfo(YomApp.getInstance().getString(R.string.page_type_plain)),
            QUOTE_TYPE = new PageTypeInfo(YomApp.getInstance().getString(R.string.page_type_quote), "YoObject", false);

    protected PageType(@NonNull final BA book) {
        super(book);
    }

    /**
     * Get or create page type related database table
     *
     * @param instance page instance
     * @return the table related to page type
     */
    @Nullable
    @SuppressWarnings("TypeMayBeWeakened")
    protected final DocumentBook findPageRecord(@NonNull MutableObject.MutableObjectHolder instance) {
        // Both finders delegate to the page book of the book's config; this class adds no lookup
        // logic of its own.
        final BookContext bookContext = this.getBook().getBookConfig();
        return bookContext.getPageBook().findOwnerDocument(instance);
    }

    /**
     * Find a stored page with {@code pageKey}
     *
     * @param pageKey the key object of a page
     * @return the stored page found, {@code null} if not found
     */
    @Nullable
    @SuppressWarnings("TypeMayBeWeakened")
    protected final DocumentBook findPageByKey(@NonNull MutableObject pageKey) {
        final BookContext bookContext = this.getBook().getBookConfig();
        return bookContext.getPageBook().findOwnerDocument(pageKey);
    }

    /**
     * Create a new page based on the {@code type}, {@code content}, {@code title}, {@code order},
     * and <em>optional</em> base {@code objectKey}.
     *
     * @return the page created, {@code null} if failed to create
     */
    @Nullable
    public P createPage(@NonNull final String type, @Nullable final String content, @NonNull final String title,
                        final int order, @Nullable final String objectKey) {
        // instance stays null when objectKey is null or empty; a lookup by a non-empty key may
        // still return null.
        MutableObject.MutableObjectHolder instance = null;
        if (!ObjectUtils.isEmpty(objectKey)) {
            instance = this.getBook().getBookConfig().findTyped(objectKey);
        }
        final String text;
        // resolveContent is consulted only when the caller gave no content; given content is used
        // unchanged.
        if (ObjectUtils.isEmpty(content))
            text = resolveContent(type, content, instance);
        else text = content;
        // No content after resolving means no page is made.
        if (ObjectUtils.isEmpty(text))
            return null;
        // Plain pages ignore instance entirely, so a failed key lookup does not stop them.
        if (PageType.PLAIN_TYPE.getName().equals(type)) {
            return createTextPage(title, text, order);
        }
        // Quote pages need the referred object, and it must be a DynamicObject; either failing
        // yields null.
        if (PageType.QUOTE_TYPE.getName().equals(type)) {
            if (instance == null)
                return null;
            if (!DynamicObject.class.isInstance(instance))
                return null;
            return createPageFromFile(title, text, (DynamicObject) instance);
        }
        // A type name matching neither built-in type yields null.
        return null;
    }

    /**
     * Find page by the {@code instance} given, could be search by key or other type of related object.
     */
    @Nullable
    public DocumentBook findPageFor(@NonNull MutableObject.MutableObjectHolder instance) {
        // Only the object's key is searched here.
        return findPageByKey(instance.getObject());
    }

    /**
     * Create a {@link FragmentFactory.FragmentRequest request} to display the {@code page}
     * in a dedicated page viewer.
     *
     * @param page            the {@link BookPage} instance to display
     * @param showInMapViewer whether or not to display geo-info in map viewer
     * @return the request instance, or {@code null} if failed to create one
     */
    @Nullable
    public abstract FragmentFactory.FragmentRequest createFragmentRequest(@NonNull BookPage page,
                                                                          boolean showInMapViewer, boolean dual);

    /**
     * Get page from a data provider
     */
    @Nullable
    public abstract P getPageByIds(final long pageGroupId, final long pageId);

    /**
     * Save a text page
     */
    @Nullable
    public abstract P createTextPage(@NonNull String title, @NonNull String content, int index);

    /**
     * Save a text page sourced from file item
     */
    public abstract P createPageFromFile(@NonNull String title, @Nullable String content,
                                         @NonNull DynamicObject referredObject);

    /**
     * Generate page content via default pattern if {@code content} is empty
     */
    @Nullable
    public abstract String resolveContent(@NonNull String type,
                                          @Nullable String content, @Nullable MutableObject.MutableObjectHolder instance);

    @NonNull
    public abstract List<PageTrack> getMapItems(boolean lite);

    public abstract DrawableDescriptor createPageView(@NonNull Context context, @NonNull BookPage page);

    @Nullable
    public abstract TimeSpan getPageBounds(@NonNull BookPage page);

    @Nullable
    public abstract P createPageFromRecord(@NonNull MutableObject.MutableObjectHolder source);

    /**
     * Validate a newly created page.
     *
     * @param page
     * @return null if valid
     */
    public abstract Exception validatePage(@NonNull P page);

    /**
     * Find related page by {@code page}
     *
     * @return related page, null if not found
     */
    @Nullable
    public abstract DocumentBook findPageByPage(@NonNull BookPage page);

    @NonNull
    public abstract List<PageTypeInfo> getPageTypes();

    /**
     * Describes one selectable page type. It is Serializable, so any added field must be
     * serializable too.
     */
    public static class PageTypeInfo implements Serializable {
        @NonNull
        private final String name;
        @Nullable
        private final String contentType;
        private final boolean add;

        /**
         * Defaults match PLAIN_TYPE: no content type, add true.
         */
        public PageTypeInfo(@NonNull final String name) {
            this(name, null, true);
        }

        public PageTypeInfo(@NonNull final String name, @Nullable final String contentType, final boolean add) {
            this.name = name;
            this.contentType = contentType;
            this.add = add;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @Nullable
        public String getContentType() {
            return contentType;
        }

        public boolean isAdd() {
            return add;
        }
    }
}
