package com.melvario.yomemory.common.book.ui.chapter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.v3.book.page.FormatBooks;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A book of each format the app registers, in the state the installer leaves it (FormatBooks),
 * its pages opened as a page of the book opens them, and the chapter editor's rows used through
 * their own buttons, menus and dialogs.
 */
final class ChapterBooks {

    static final int[] FORMATS = {4, 3, 2};

    /**
     * Added to a book's format for its sequence: the html that a page's document renders to is
     * kept in the app's cache, which outlives a test, so each test takes books of its own.
     */
    static long base = 30;

    private ChapterBooks() {
    }

    /** The book's sequence for a format. */
    static long sequence(int format) {
        return base + format;
    }

    /** Makes an empty book of the format, listed on the book shelf. */
    @NonNull
    static BookAccessor create(int format) {
        final BookAccessor book = FormatBooks.edit(format, sequence(format));
        BookInstallManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
        return book;
    }

    /** Opens a page of the book with its action, as a page of the book starts it. */
    @NonNull
    static FragmentActivity open(long book, @NonNull String page, @NonNull String action) {
        return open(book, page, action, new Bundle());
    }

    @NonNull
    private static FragmentActivity open(long book, @NonNull String page, @NonNull String action,
                                         @NonNull Bundle args) {
        args.putLong("book", book);
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentFactory.startPageIntent(null, host, page, args, action, 0);
        return TagPhotoBook.start(shadowOf(host).getNextStartedActivity());
    }

    /** Opens a page request's page with its action, as a page of the book starts it. */
    @NonNull
    static FragmentActivity open(@NonNull FragmentFactory.FragmentRequest request, @NonNull String action) {
        return open(request.getParams().getLong("book"), request.getPage(), action, request.getParams());
    }

    /** Taps a button of the chapter editor's row. */
    static void tap(@NonNull FragmentActivity chapters, int row, int button) {
        final RecyclerView list = (RecyclerView) chapters.findViewById(R.id.book_chapter_PageListView);
        list.getLayoutManager().findViewByPosition(row).findViewById(button).performClick();
        TagPhotoBook.idle();
    }

    /** Picks an item of the popup menu that is shown. */
    static void pick(int item) {
        final ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        items.performItemClick(null, item, item);
        TagPhotoBook.idle();
    }

    /** Types into the text dialog that is shown (null: none) and confirms it; waits for the reload. */
    static void confirm(String text) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) {
            ((TextInputLayout) dialog.findViewById(R.id.text_input_layout)).getEditText().setText(text);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 4; i++) {
            TagPhotoBook.idle();
        }
    }

    /** Adds a plain page under the row through its add button, the menu's first type and the title dialog. */
    static void addPlainPage(@NonNull FragmentActivity chapters, int row, @NonNull String title) {
        tap(chapters, row, R.id.book_chapter_edit_PageItem_add);
        pick(0);
        confirm(title);
    }

    /** Opens the chapter editor on a new book of the format and adds three pages under the book's row. */
    @NonNull
    static FragmentActivity editorWithThreePages(int format) {
        create(format);
        final FragmentActivity chapters = open(sequence(format), "book_chapter_edit", Intent.ACTION_EDIT);
        for (String title : new String[]{"札幌雪祭", "函馆夜景", "大阪之旅"}) {
            addPlainPage(chapters, 0, title);
        }
        return chapters;
    }
}
