/*
 * Page for a tag map of one book that forwards book id and book access to its model and adds
 * filter loading to the data load. The filter plug is created on the first getPresenter call from
 * the model's book. It offers the book's tag tree as primary tags and its ability tree as
 * secondary tags.
 */
package com.melvario.yomemory.common.book.ui.map.tag;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.ui.filter.SingleBookFilterPagePlug;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.tag.pick.TagPickUtil;

import java.util.List;

public abstract class SingleBookTagMapPage<M extends SingleBookTagMapModel
        , V extends SingleBookTagMapPresenter<M>>
        extends TagMapPage<M, V>
        implements BookScreen<M, V> {

    /**
     * Created on first use; getModel().getBook() throws when the book failed to open, so that
     * first call needs an opened book.
     */
    private SingleBookFilterPagePlug presenter;

    @Override
    public long getBookId() {
        return getModel().getBookId();
    }

    @NonNull
    @Override
    public BookAccessor getBook() {
        return getModel().getBook();
    }

    @Override
    protected void loadData() {
        super.loadData();

        // Filter loading runs after the base load has returned.
        getPresenter().loadFilter();
    }

    protected SingleBookFilterPagePlug getPresenter() {
        if (presenter == null) {
            // The book is first touched at this call, not when the page is built.
            presenter = new BookTagPicker(this, getModel().getBook());
        }
        return presenter;
    }

    public class BookTagPicker extends SingleBookFilterPagePlug<M, SingleBookTagMapPage<M, V>> {

        public BookTagPicker(@NonNull SingleBookTagMapPage<M, V> page, @NonNull BookAccessor book) {
            super(page, page, book);
        }

        @Override
        protected List<TagTypeShowNode> getPrimaryTags() {
            // Goes through the page's getBook, which reads the model each time instead of using
            // the book passed to the constructor.
            return TagPickUtil.buildTagTree(SingleBookTagMapPage.this.getBook());
        }

        @Override
        protected List<TagTypeShowNode> getSecondaryTags() {
            return TagPickUtil.buildAbilityTree(SingleBookTagMapPage.this.getBook());
        }

        @Override
        protected int getTagWeight(@NonNull TagTypeShowNode.Node node) {
            // Every tag gets the same weight of -1.
            return -1;
        }
    }
}
