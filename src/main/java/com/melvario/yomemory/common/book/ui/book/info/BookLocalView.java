/*
 * Tabbed view for the local book page. On each model event it refreshes the owning BookLocalPage's
 * toolbar and installs a new LocalCoverAdapter, so both tabs are rebuilt from the current book.
 * The cover tab reads the image file stored for that book.
 */
package com.melvario.yomemory.common.book.ui.book.info;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.storage.BookFileUtil;

import java.io.File;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;

public class BookLocalView extends BookTabbedView<Book, BookLocalInfo> {
    public BookLocalView(@NonNull FragmentController<BookLocalInfo, ?> controller) {
        super(controller);
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        BookLocalPage page = (BookLocalPage) getOwner();
        if (page == null) {
            return;
        }
        page.initViews();

        // A fresh adapter on each event makes the pager recreate its pages with the current data.
        // setupWithViewPager then rebuilds the tabs from the adapter's titles.
        viewPager.setAdapter(new LocalCoverAdapter());
        tabLayout.setupWithViewPager(viewPager);
    }

    private class LocalCoverAdapter extends BookTabAdapter {

        @Override
        protected Uri getCoverUri() {
            // A book without a cover gives null, and createCoverPage shows app_empty.
            File img = BookFileUtil.getCoverImageFile(getModel().getBook());
            return img == null ? null : Uri.fromFile(img);
        }
    }
}
