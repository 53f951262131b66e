/*
 * Holds the pages of a chapter view and derives from them, on demand, a page tree and its flat
 * node list. The viewer presenter binds rows to that list, and findPage walks it to locate the
 * page before or after a given one. setPages replaces the pages, numbers their show order and
 * drops both derived structures, so they are rebuilt on the next read. The ChapterUiOption it
 * carries keeps the last viewed page id for saving and restoring.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.app.FragmentFactory.FragmentRequest;
import com.melvario.yomemory.common.app.UiOption;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;
import com.melvario.yomemory.common.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.TreeNode;
import org.melvario.util.ObjectUtils;

/**
 * Book Read view model.
 */
public class BookChapterViewerModel extends BookDependentPageModel {

    /**
     * Tag passed to markChanged when the whole page list is replaced.
     */
    public static final int ALL_PAGE_CHANGED_TAG = 0x01;
    private final List<BookPage> pages = new ArrayList<>();
    /**
     * Caches built from pages on first read; transient keeps them out of Java serialization, and
     * setPages resets them to null.
     */
    private transient TreeNode<Long, BookPage> nodeTree;
    private transient List<TreeNode<Long, BookPage>> nodeList;
    private ChapterUiOption uiOption = new ChapterUiOption();

    public BookChapterViewerModel(boolean editable, long itemId) {
        super(editable, itemId);
    }

    public BookChapterViewerModel(@Nullable Uri url) {
        super(url);
    }

    @Override
    @NonNull
    public UiOption getUiOption() {
        return getChapterUiOption();
    }

    @NonNull
    public ChapterUiOption getChapterUiOption() {
        return uiOption;
    }

    @NonNull
    public List<BookPage> getPages() {
        return pages;
    }

    public void setPages(@Nullable List<? extends BookPage> pageList) {
        // Marks the change and clears the caches before the null check, so a null list still
        // leaves an empty, changed model.
        markChanged(ALL_PAGE_CHANGED_TAG);
        pages.clear();
        nodeList = null;
        nodeTree = null;
        if (pageList == null)
            return;

        int size = pageList.size();
        for (int i = 0; i < size; i++) {
            BookPage page = pageList.get(i);
            // Each page's showOrder is overwritten with its index, so input [X, Y, Z] gets orders
            // 0, 1 and 2.
            page.setShowOrder(i);
            pages.add(page);
        }
    }

    @NonNull
    TreeNode<Long, BookPage> getPageTree() {
        if (nodeTree == null)
            nodeTree = TreeNode.TreeNodeUtil.buildTree(getPages(), new BookPage.BookPageIndexer());

        return nodeTree;
    }

    @NonNull
    List<TreeNode<Long, BookPage>> getNodeList() {
        if (nodeList == null)
            nodeList = TreeNode.TreeNodeUtil.flatten(getPageTree());

        return nodeList;
    }

    BookPage findPage(FragmentRequest url, boolean next) {
        // The request's type carries the page URL; an empty URL, or one UrlUtil cannot parse for
        // this book, yields null.
        String pageUrl = url.getType();
        if (ObjectUtils.isEmpty((CharSequence) pageUrl)) {
            return null;
        }

        BookItemDescriptor descriptor = UrlUtil.parseObjectUrl(getBookId(), pageUrl);
        if (descriptor == null) {
            return null;
        }

        return findAdjacentPage(descriptor, next);
    }

    /**
     * Reads the node list through getNodeList(), which rebuilds it after setPages() dropped it.
     * Index 0 is the root, so the search starts at 1 and "previous" never returns it.
     * With [root, A, B, C], next of B is C, previous of B is A, and previous of A or next of C is
     * null.
     */
    @Nullable
    BookPage findAdjacentPage(@NonNull BookItemDescriptor descriptor, boolean next) {
        // Only descriptors of the book page type are looked up; any other object type yields null.
        if (!ObjectUtils.equalsLoosely((Object) ObjectType.BOOK_PAGE.getCode(), (Object) descriptor.getType()))
            return null;

        BookPage adjacentPage = null;
        List<TreeNode<Long, BookPage>> nodeList = getNodeList();
        int size = nodeList.size();
        for (int i = 1; i < size; i++) {
            if (nodeList.get(i).getData().getId() != descriptor.getId())
                continue;

            if (next) {
                if (i < size - 1) {
                    adjacentPage = nodeList.get(i + 1).getData();
                }
            } else {
                if (i > 1) {
                    adjacentPage = nodeList.get(i - 1).getData();
                }
            }
            // Stops at the first node with the id, so a duplicated id resolves to its first
            // occurrence.
            break;
        }

        return adjacentPage;
    }
}
