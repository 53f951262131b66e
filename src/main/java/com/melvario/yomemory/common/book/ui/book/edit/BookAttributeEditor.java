/*
 * Opens text input dialogs for a book's title, subtitle and description on behalf of a page that
 * is held only weakly, so a request made after the page is collected does nothing. Each dialog is
 * prefilled with the attribute's current value, read from the book in the page's controller model.
 * Each is tagged with a request code that the page builds from a key, prefixed with the page name,
 * plus the attribute editor.
 */
package com.melvario.yomemory.common.book.ui.book.edit;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.BookHolder;

import java.lang.ref.WeakReference;

import org.melvario.ui.UiUtil;

public class BookAttributeEditor {
    @NonNull
    final WeakReference<BookDependentPage> pageRef;
    private final String titleKey;
    private final String subtitleKey;
    private final String descKey;

    public BookAttributeEditor(@NonNull BookDependentPage page) {
        this.pageRef = new WeakReference<>(page);
        // Keys are prefixed with the page name, e.g. a page named "BookHomeConfig" gives
        // "BookHomeConfig.TITLE_REQ", so different pages use different keys.
        this.titleKey = page.getPageName() + ".TITLE_REQ";
        this.subtitleKey = page.getPageName() + ".SUBTITLE_REQ";
        this.descKey = page.getPageName() + ".DESC_REQ";
    }

    public void showTitleDialog(@NonNull BookAttrEditBase attr) {
        BookDependentPage page = pageRef.get();
        if (page == null) {
            return;
        }
        // The controller model is cast to BookHolder to reach the book, so it must implement that
        // type; only the title dialog gets an empty-value hint resource.
        UiUtil.showTextInputDialog(page, R.string.book_attribute_title,
                attr.getAttrValue(((BookHolder) (PageBase) page.getControllerModel()).getBook().getBook()),
                R.string.book_edit_title_hint,
                R.string.book_edit_title_empty_hint, page.createRequestCode(titleKey, attr));
    }

    public void showSubtitleDialog(@NonNull BookAttrEditBase attr) {
        BookDependentPage page = pageRef.get();
        if (page == null) {
            return;
        }
        UiUtil.showTextInputDialog(page, R.string.book_attribute_subtitle,
                attr.getAttrValue(((BookHolder) (PageBase) page.getControllerModel()).getBook().getBook()),
                R.string.book_edit_subtitle_hint, -1,
                page.createRequestCode(subtitleKey, attr));
    }

    public void showDescDialog(@NonNull BookAttrEditBase attr) {
        BookDependentPage page = pageRef.get();
        if (page == null) {
            return;
        }
        // The description dialog uses the same string resource for its title and its hint, and
        // passes -1 for the empty-value hint.
        UiUtil.showTextInputDialog(page, R.string.book_attribute_desc,
                attr.getAttrValue(((BookHolder) (PageBase) page.getControllerModel()).getBook().getBook()),
                R.string.book_attribute_desc, -1,
                page.createRequestCode(descKey, attr));
    }
}
