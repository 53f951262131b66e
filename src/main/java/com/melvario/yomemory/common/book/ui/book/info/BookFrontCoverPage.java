/*
 * Shows a book's front cover as its home page. The model must come from fragment arguments, since
 * createModel always throws. loadData looks up the cover image file and stores its path, or null,
 * before marking the model loaded and notifying the view. The loader and listener hooks return
 * null, so the network load inherited from BookInfoPage returns without requesting anything.
 */
package com.melvario.yomemory.common.book.ui.book.info;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.storage.BookFileUtil;

import java.io.File;

import org.melvario.mvc.Model;
import org.melvario.mvc.UnsupportedModelException;

/**
 * 书籍首页, 显示封面图片
 */
public class BookFrontCoverPage extends BookInfoPage<EncryptedBook, BookFrontCoverInfo, BookHomeView> {

    @Override
    @NonNull
    public BookFrontCoverInfo createModel(final Uri from) {
        throw new UnsupportedModelException(this);
    }

    @Override
    public BookHomeView createMvcView() {
        return new BookHomeView(this);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected BookInfoLoader createLoader() {
        return null;
    }

    @Override
    protected BookInfoLoadListener getListener() {
        return null;
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        toolbar.setTitle(R.string.ui_book_home);
        return true;
    }

    @Override
    protected void loadData() {
        final BookFrontCoverInfo info = getControllerModel();
        final File imageFile = BookFileUtil.getCoverImageFile((Book) info.getBookInfo());
        // A missing or zero-length file leaves no path, so the view gets null instead of an
        // unusable image.
        if (imageFile != null && imageFile.exists() && imageFile.length() > 0)
            info.frontCoverFile = imageFile.getAbsolutePath();
        else
            info.frontCoverFile = null;
        info.setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    @Override
    @NonNull
    public String getPageName() {
        return "BookFrontCover";
    }

    void openLocalPage() {
        final BookFrontCoverInfo model = getControllerModel();
        // Opens the local book page for the same book, with request code 0.
        FragmentFactory.startPage(this, this.getActivity(), new BookLocalPage(),
                                  new BookLocalInfo(false, model.getBook()), 0);
    }
}
