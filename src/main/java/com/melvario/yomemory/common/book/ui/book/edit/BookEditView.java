/*
 * Presents the book editing menu: a fragment view over the editor book home model with twelve
 * entries, each opening its own editor. Clicks pass from one shared listener, which holds this
 * view weakly, through the owning BookEditPage to one private method per entry. Six of these
 * methods build a Uri from UrlBuilder("yomemory", "ui") with a path and the book id, then start an
 * activity with it. The other six hand off directly to page methods. Model events only track
 * whether the view is being shown for the first time.
 */
package com.melvario.yomemory.common.book.ui.book.edit;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.book.BookHome;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.v4.book.config.BookInfoProvider;

import java.lang.ref.WeakReference;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.UiUtil;

public class BookEditView extends FragmentView<BookHome.EditorBookHome> {
    /*
     * ----------------------------------------------------------------------- Members
     * -----------------------------------------------------------------------
     */
    private final BookEditClickListener clickListener = new BookEditClickListener(this);

    /*
     * ----------------------------------------------------------------------- Constructor
     * -----------------------------------------------------------------------
     */

    BookEditView(BookEditPage bookOwner) {
        super(bookOwner);
    }

    /*
     * ----------------------------------------------------------------------- UI
     * -----------------------------------------------------------------------
     */

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, final ViewGroup container) {
        // Inflated with a null root, so the returned group is not yet attached to container.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.book_edit_fragment, null);
        // Every entry shares one listener, which picks the action by view id.
        for (int id : new int[]{R.id.book_info_edit, R.id.book_template_update, R.id.book_edit_tag,
                R.id.book_edit_chapter, R.id.book_edit_route, R.id.book_edit_track, R.id.book_edit_photo,
                R.id.book_edit_css, R.id.book_edit_front_cover, R.id.book_edit_back_cover,
                R.id.book_edit_version, R.id.book_edit_publish}) {
            // Every id must exist in book_edit_fragment, otherwise findViewById returns null and
            // this line throws a NullPointerException.
            view.findViewById(id).setOnClickListener(clickListener);
        }
        return view;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        BookHome.EditorBookHome model = this.getModel();
        // The first model event takes the valid branch and marks the model shown, so every later
        // event takes the invalid branch.
        if (model.isFirstShow()) {
            this.onValid();
            model.markShown();
        } else {
            this.onInvalid();
        }
    }

    private void onValid() {

    }

    private void onInvalid() {

    }

    @Override
    public void onDestroyView() {

    }

    /*
     * ----------------------------------------------------------------------- Event
     * -----------------------------------------------------------------------
     */

    private void openBookInfoEdit(@NonNull BookEditPage page) {
        // The book id is sent as a decimal string, e.g. id 42 gives a "book" parameter of "42".
        Uri uri = new UrlBuilder("yomemory", "ui").setPath("book_info_edit")
                .addParam("book", String.valueOf(this.getModel().getBookId())).toUri();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(uri);
        // Started without expecting a result, unlike chapter and tag editing.
        page.startActivity(intent);
    }

    private void updateTemplate(@NonNull BookEditPage page) {
        page.updateTemplate();
    }

    private void openChapterEdit(@NonNull BookEditPage page) {
        Uri uri = new UrlBuilder("yomemory", "ui").setPath("book_chapter_edit")
                .addParam("book", String.valueOf(this.getModel().getBookId())).toUri();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(uri);
        // A result is expected; the request code comes from the page for the key
        // "BookEdit.CHAPTER_EDIT".
        page.startActivityForResult(intent, page.getRequestCode("BookEdit.CHAPTER_EDIT"));
    }

    private void openTagPick(@NonNull BookEditPage page) {
        // The selection mode is passed as the enum constant's name, so the picker allows several
        // tags at once.
        Uri uri = new UrlBuilder("yomemory", "ui").setPath("tag_pick_search")
                .addParam("selection", PickModel.SelectionMode.MULTI.name())
                .addParam("book", String.valueOf(this.getModel().getBookId())).toUri();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(uri);
        page.startActivityForResult(intent, page.getRequestCode("BookEdit.TAG_EDIT"));
    }

    private void openRouteEdit(@NonNull BookEditPage page) {
        // Route editing needs a page store that is a BookInfoProvider; any other store only gets a
        // toast, and no activity is started.
        if (!BookInfoProvider.class.isInstance(this.getModel().getBook().getPageStore())) {
            UiUtil.showToast(R.string.route_edit_unsupport_msg);
            return;
        }
        Uri uri = new UrlBuilder("yomemory", "ui").setPath("route_list_edit")
                .addParam("book", String.valueOf(this.getModel().getBookId())).toUri();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(uri);
        page.startActivity(intent);
    }

    private void openTrackEdit(@NonNull BookEditPage page) {
        Uri uri = new UrlBuilder("yomemory", "ui").setPath("track_list_edit")
                .addParam("book", String.valueOf(this.getModel().getBookId())).toUri();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(uri);
        page.startActivity(intent);
    }

    private void openPhotoAlbumEdit(@NonNull BookEditPage page) {
        Uri uri = new UrlBuilder("yomemory", "ui").setPath("photo_album_edit")
                .addParam("book", String.valueOf(this.getModel().getBookId())).toUri();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(uri);
        page.startActivity(intent);
    }

    private void openCssEdit(@NonNull BookEditPage page) {
        page.importCssFile();
    }

    private void openFrontCoverEdit(@NonNull BookEditPage page) {
        page.importFrontCover();
    }

    private void openBackCoverEdit(@NonNull BookEditPage page) {
        page.releaseView();
    }

    private void openVersionEdit(@NonNull BookEditPage page) {
        page.startVersionEdit("BookEdit.VERSION_EDIT");
    }

    private void openPublish(@NonNull BookEditPage page) {
        page.editPublishVersion();
    }

    /*
     * ----------------------------------------------------------------------- Listener
     * -----------------------------------------------------------------------
     */

    private static class BookEditClickListener implements View.OnClickListener {
        /**
         * Weak so that a click arriving after the view has been collected is dropped.
         */
        private final WeakReference<BookEditView> presenterRef;

        private BookEditClickListener(BookEditView presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onClick(View v) {
            BookEditView presenter = presenterRef.get();
            if (presenter == null) {
                return;
            }
            // getOwner can yield null once the page is gone; the cast relies on the owner being
            // the BookEditPage passed to the constructor.
            BookEditPage page = (BookEditPage) presenter.getOwner();
            if (page == null) {
                return;
            }
            // Dispatch is by view id; any id not registered in createView falls to default and is
            // ignored.
            switch (v.getId()) {
                case R.id.book_info_edit:
                    presenter.openBookInfoEdit(page);
                    break;
                case R.id.book_template_update:
                    presenter.updateTemplate(page);
                    break;

                case R.id.book_edit_tag:
                    presenter.openTagPick(page);
                    break;
                case R.id.book_edit_chapter:
                    presenter.openChapterEdit(page);
                    break;
                case R.id.book_edit_route:
                    presenter.openRouteEdit(page);
                    break;
                case R.id.book_edit_track:
                    presenter.openTrackEdit(page);
                    break;
                case R.id.book_edit_photo:
                    presenter.openPhotoAlbumEdit(page);
                    break;
                case R.id.book_edit_css:
                    presenter.openCssEdit(page);
                    break;
                case R.id.book_edit_front_cover:
                    presenter.openFrontCoverEdit(page);
                    break;
                case R.id.book_edit_back_cover:
                    presenter.openBackCoverEdit(page);
                    break;
                case R.id.book_edit_version:
                    presenter.openVersionEdit(page);
                    break;
                case R.id.book_edit_publish:
                    presenter.openPublish(page);
                    break;
                default:
                    break;
            }
        }
    }

}
