/*
 * Shows a book's title, subtitle and description as three tappable text fields, refreshed from the
 * model's encrypted book on each model event. Taps go through a listener that holds this view
 * weakly, then through the owning BookInfoEditPage, to one page edit method per field. createView
 * must run before any model event, since the event handler writes to the fields that createView
 * assigns.
 */
package com.melvario.yomemory.common.book.ui.book.edit;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.book.BookHome;

import java.lang.ref.WeakReference;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;

public class BookInfoEditView extends FragmentView<BookHome.EditorBookHome> {
    private TextView titleView;
    private TextView subtitleView;
    private TextView descView;
    /**
     * A single instance is shared by all three fields and created in createView.
     */
    private BookInfoEditClickListener clickListener;

    public BookInfoEditView(@NonNull BookInfoEditPage bookOwner) {
        super(bookOwner);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, final ViewGroup container) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.book_info_edit, null);

        this.titleView = (TextView) view.findViewById(R.id.book_title);
        this.subtitleView = (TextView) view.findViewById(R.id.book_subtitle);
        this.descView = (TextView) view.findViewById(R.id.book_desc);

        this.clickListener = new BookInfoEditClickListener(this);
        this.titleView.setOnClickListener(this.clickListener);
        this.subtitleView.setOnClickListener(this.clickListener);
        this.descView.setOnClickListener(this.clickListener);
        return view;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        // Each event rewrites all three fields from the current book, so the text matches the
        // model even when only one attribute changed.
        EncryptedBook book = this.getModel().getEncryptedBook();
        titleView.setText(book.getTitle());
        subtitleView.setText(book.getSubTitle());
        descView.setText(book.getDescription());
    }

    @Override
    public void onDestroyView() {

    }

    private static class BookInfoEditClickListener implements View.OnClickListener {
        private final WeakReference<BookInfoEditView> viewRef;

        BookInfoEditClickListener(@NonNull BookInfoEditView owner) {
            this.viewRef = new WeakReference<>(owner);
        }

        @Override
        public void onClick(View v) {
            BookInfoEditView owner = this.viewRef.get();
            if (owner == null) {
                return;
            }
            // Returns silently if the page is gone; the cast relies on the owner being the
            // BookInfoEditPage given to the constructor.
            BookInfoEditPage page = (BookInfoEditPage) owner.getOwner();
            if (page == null) {
                return;
            }
            // The subtitle field calls editAuthor and the description field calls editPublisher;
            // any other id is ignored.
            switch (v.getId()) {
                case R.id.book_title:
                    page.editTitle();
                    break;
                case R.id.book_subtitle:
                    page.editAuthor();
                    break;
                case R.id.book_desc:
                    page.editPublisher();
                    break;
                default:
                    break;
            }
        }
    }
}
