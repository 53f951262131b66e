/*
 * Screen for editing a book: it starts pickers and editors as activities for result, then routes
 * each result by request name to a handler that changes the current book. Template folder picks go
 * to the task factory, and CSS and cover picks are registered in the book's file table before
 * being set on the book. Version edits come back as JSON, which is parsed and stored. A
 * publish-version edit also shows a progress dialog and publishes on a background thread, with
 * BookPublishCallback posting step progress to the EventBus.
 */
package com.melvario.yomemory.common.book.ui.book.edit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.AddonInfo;
import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.DirType;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookPublisher;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.gps.YmdTableManager;
import com.melvario.yomemory.common.book.ui.book.BookHome;
import com.melvario.yomemory.common.book.ui.book.BookHome.EditorBookHome;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.ui.pick.FilePickModel;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.common.util.PickHelper;

import java.io.File;

import org.simple.eventbus.EventBus;
import org.melvario.cache.FileUtils;
import org.melvario.model.Message2;
import org.melvario.model.ObjectKey;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.StatefulModel;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.Progress;
import org.melvario.util.ProgressTracker;
import org.melvario.util.ThreadMode2;

/**
 * Book Edit Page (View of MVC)
 */
public class BookEditPage extends BookDependentPage implements Marker2 {

    /** {@inheritDoc} */
    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return createEditor(uri);
    }

    /** {@inheritDoc} */
    @Override
    public ModelHost createMvcView() {
        return createState();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.setTitle(R.string.book);
        return true;
    }

    @Override
    protected void loadData() {
        // The load state reflects only whether getBook() throws: any exception marks a local load
        // failure, and the view is notified in both cases.
        BookHome home = (BookHome) getControllerModel();
        try {
            getBook();
            home.setStatus(Model.LoadState.NORMAL);
        } catch (Exception e) {
            home.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        }
        notifyChange("loadData");
    }

    @NonNull
    public BookHome.EditorBookHome createEditor(Uri uri) {
        return new EditorBookHome(uri);
    }

    public BookEditView createState() {
        return new BookEditView(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestResult(@NonNull AbstractModel.Request request, int resultCode, Intent data) {
        // Cancelled or data-less results are dropped for every request, so the handlers below can
        // assume an intent is present.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        if (null == data) {
            return;
        }
        final String name = request.name;
        // Both version requests share this path. The version extra holds an AddonInfo as JSON,
        // which is parsed with Gson and saved, while a missing extra or malformed JSON is logged
        // and nothing is saved. Only the publish variant goes on to publish, and only after the
        // save.
        if ("BookEdit.VERSION_EDIT".equals(name) || "BookEdit.PUBLISH_VERSION_EDIT".equals(name)) {
            final String versionString = data.getStringExtra("version");
            if (ObjectUtils.isEmpty(versionString)) {
                LogUtil.error(getPageName(), "编辑书籍版本对象没有返回结果", null);
                return;
            }
            final AddonInfo version;
            try {
                version = new Gson().fromJson(versionString, AddonInfo.class);
            } catch (JsonSyntaxException e) {
                LogUtil.error(getPageName(), "解析书籍版本对象出错", e);
                return;
            }
            saveVersion(version);
            if ("BookEdit.PUBLISH_VERSION_EDIT".equals(name)) {
                scheduleEvent();
            }
            return;
        }
        // Every pick request returns its selection in new_value; request names not listed fall to
        // the default branch and are ignored.
        final String path = data.getStringExtra("new_value");
        if (ObjectUtils.isEmpty(path)) {
            return;
        }
        switch (name) {
            case "BookEdit.TEMPLATE_PICK":
                updateTemplate(path);
                break;
            case "BookEdit.CSS_FILE_PICK":
                applyCss(path);
                break;
            case "BookEdit.FRONT_COVER_PICK":
                applyFrontCover(path);
                break;
            case "BookEdit.BACK_COVER_PICK":
                applyBackCover(path);
                break;
            default:
                break;
        }
    }

    void openTemplateEditor() {
        // Opens the template editor through a URI, not a class. The book id, the marker renderer
        // key and fixed type and id values are passed as query parameters, and no result is
        // awaited.
        final Uri url = new UrlBuilder("yomemory", "ui")//
                .setPath("book_template_edit")//
                .addParam("book", String.valueOf(((BookHome.EditorBookHome) getControllerModel()).getBookId()))//
                .addParam("renderer", RendererType.MARKER.getKey())//
                .addParam("type", "road_milestone")//
                .addParam("id", 1)//
                .toUri();
        final Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(url);
        startActivity(intent);
    }

    /** Picks template folders at the app's template folder; they come back as BookEdit.TEMPLATE_PICK. */
    void updateTemplate() {
        // A directory pick with multiple selection, so the returned path can name several folders
        // joined by commas, which updateTemplate(String) splits apart.
        startActivityForResult(PickHelper.createFilePickIntent(getString(R.string.ui_book_template_update),
                AppPaths.resolvePath(DirType.TEMPLATE), FilePickModel.AcceptMode.DIRECTORY,
                PickModel.SelectionMode.MULTI), getRequestCode("BookEdit.TEMPLATE_PICK"));
    }

    private void updateTemplate(@NonNull String path) {
        try {
            final BookAccessor accessor = getBook();
            // Each comma-separated folder becomes one entry of the array passed to saveObjects;
            // for example "a,b" yields two paths. Any exception from getBook() or the save shows
            // the failure toast.
            accessor.getStore().getOwner().getTaskFactory().saveObjects(accessor.getBookConfig(),
                    path.split(","));
            UiUtil.showToast(R.string.book_edit_update_template_success);
        } catch (Exception e) {
            LogUtil.error("BookEdit", "升级书籍模板失败", e);
            UiUtil.showToast(R.string.book_edit_update_template_failed);
        }

    }

    void importCssFile() {
        // Only files of the CSS MIME type are offered; the chosen path comes back through
        // onRequestResult as BookEdit.CSS_FILE_PICK.
        PickHelper.startFilePick(
                this,
                getString(R.string.book_edit_css_import),
                getRequestCode("BookEdit.CSS_FILE_PICK"),
                new String[]{BookFileType.CSS.getMimeType()}
        );
    }

    private void applyCss(@NonNull String path) {
        try {
            final BookAccessor accessor = getBook();
            final EncryptedBook book = accessor.getBook();
            final FileTableManager tableFile = accessor.getBookConfig()
                    .getTable(FileTableManager.class);
            // Reuses the file-table row already registered for this source path, so picking the
            // same file twice adds no second row. Only an unknown path gets a new row, created
            // from the book's author and sequence.
            FileBookItem file = tableFile.findBySourceFile(path);
            if (null == file) {
                file = new FileBookItem(book.getAuthor(), book.getSequence());
                file.setFileType(BookFileType.CSS, path);
                // An insert result of -1 or less counts as a failed write and becomes a
                // BookException, which the catch below reports like any other failure.
                if (-1L >= tableFile.insert(file)) {
                    throw new BookException(book.getSequence(), "write db for css file failed");
                }
            }
            book.setCssFile(file.getId());
            // Called right after the attribute change, as every book setter in this page is
            // followed.
            BookFactory.Store.getBookDir(book, false);
            // The table is fetched here, on the calling thread, so the background thread below
            // only iterates and deletes.
            final YmdTableManager ymdTable = getBook().getBookConfig()
                    .getTable(YmdTableManager.class);
            UiUtil.showToast(R.string.book_edit_css_success);
            // clear document cache
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on a plain thread started after the success toast, so the toast does
                    // not wait for it. Each document's HTML path is rebuilt from the book and the
                    // file is deleted.
                    for (DocumentBook doc : ymdTable.listAll()) {
                        final String htmlPath = BookDocumentUtil.buildHtmlPath(book, doc);
                        FileUtils.deleteSafely(new File(htmlPath));
                    }
                }
            }).start();
        } catch (Exception e) {
            final String msg = getString(R.string.book_edit_css_failed);
            LogUtil.error("BookEdit", msg, e);
            UiUtil.showToast(msg);
        }
    }

    void importFrontCover() {
        PickHelper.startFilePick(
                this,
                getString(R.string.book_edit_front_cover_import),
                getRequestCode("BookEdit.FRONT_COVER_PICK"),
                new String[]{BookFileType.JPEG.getMimeType()}
        );
    }

    private void applyFrontCover(@NonNull String path) {
        try {
            final BookAccessor accessor = getBook();
            final EncryptedBook book = accessor.getBook();
            final FileTableManager tableFile = accessor.getBookConfig()
                    .getTable(FileTableManager.class);
            // Same lookup-or-insert sequence as applyCss, but the row is typed JPEG; unlike
            // applyCss, a failure here only shows a toast and is not logged.
            FileBookItem file = tableFile.findBySourceFile(path);
            if (null == file) {
                file = new FileBookItem(book.getAuthor(), book.getSequence());
                file.setFileType(BookFileType.JPEG, path);
                if (-1L >= tableFile.insert(file)) {
                    throw new BookException(book.getSequence(), "write db for css file failed");
                }
            }
            // The key is cast to ObjectKey here, while applyBackCover passes the object itself.
            book.setFrontCover(file.getKey());
            BookFactory.Store.getBookDir(book, false);
            UiUtil.showToast(R.string.book_edit_front_cover_success);
        } catch (Exception e) {
            UiUtil.showToast(R.string.book_edit_front_cover_failed);
        }
    }

    void releaseView() {
        // Starts the JPEG pick whose result comes back as BookEdit.BACK_COVER_PICK and is applied
        // as the back cover.
        PickHelper.startFilePick(
                this,
                getString(R.string.book_edit_back_cover_import),
                getRequestCode("BookEdit.BACK_COVER_PICK"),
                new String[]{BookFileType.JPEG.getMimeType()}
        );
    }

    private void applyBackCover(@NonNull String path) {
        try {
            final BookAccessor accessor = getBook();
            final EncryptedBook book = accessor.getBook();
            final FileTableManager tableFile = accessor.getBookConfig()
                    .getTable(FileTableManager.class);
            FileBookItem file = tableFile.findBySourceFile(path);
            if (null == file) {
                file = new FileBookItem(book.getAuthor(), book.getSequence());
                file.setFileType(BookFileType.JPEG, path);
                if (-1L >= tableFile.insert(file)) {
                    throw new BookException(book.getSequence(), "write db for css file failed");
                }
            }
            book.setBackCover(file.getObject());
            BookFactory.Store.getBookDir(book, false);
            UiUtil.showToast(R.string.book_edit_back_cover_success);
        } catch (Exception e) {
            UiUtil.showToast(R.string.book_edit_back_cover_failed);
        }
    }

    void startVersionEdit(String request) {
        // The current edit version is serialized to JSON and passed in the URI, and the editor
        // returns the changed version in the version extra. The request name given here decides
        // how onRequestResult handles it.
        final EncryptedBook book = getBook().getBook();
        final Uri url = new UrlBuilder("yomemory", "ui")//
                .setPath("version_edit")//
                .addParam("book", book.getSequence())//
                .addParam("version", new Gson().toJson(book.getEditVersion()))
                .toUri();
        final Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(url);
        startActivityForResult(intent, getRequestCode(request));
    }

    private void saveVersion(@NonNull AddonInfo version) {
        try {
            // Failures are only logged, so onRequestResult still goes on to publish after a failed
            // save of the publish version.
            final EncryptedBook book = getBook().getBook();
            book.setEditVersion(version);
            BookFactory.Store.getBookDir(book, false);
        } catch (Exception e) {
            LogUtil.error("BookEdit", "save book version failed", e);
        }
    }

    void editPublishVersion() {
        startVersionEdit("BookEdit.PUBLISH_VERSION_EDIT");
    }

    private void scheduleEvent() {
        // The book comes from the editor model here rather than from getBook(). The progress
        // dialog is tied to it under the BookEdit.BOOK_BUILD request code before the background
        // work starts.
        final BookHome.EditorBookHome home = (EditorBookHome) getControllerModel();
        final EncryptedBook book = home.getEncryptedBook();
        UiUtil.showProgressDialog(
                book,
                this,
                Message2.ofResId(R.string.book_pack_title),
                getRequestCode("BookEdit.BOOK_BUILD")
        );
        // publish book
        UiUtil.runOnThread(getPageName() + ".publishBook()", ThreadMode2.ASYNC,
                new Runnable() {
                    @Override
                    public void run() {
                        // Without a host activity the task returns before publishing; the failure
                        // path below needs the activity to reach the UI thread.
                        Activity activity = getHostActivity();
                        if (null == activity) {
                            return;
                        }
                        // callback
                        final BookPublishCallback callback = new BookPublishCallback(book);
                        // publish
                        try {
                            BookPublisher.publish(book.getSequence(), callback);
                        } catch (final Throwable e) {
                            LogUtil.error("BookEdit",
                                    getString(R.string.book_pack_failed) + ": " + e.getLocalizedMessage(),
                                    e);
                            // A publish failure is reported as the pack step at 100 of 100
                            // carrying the failure text, so the tracker records a finished pack
                            // step. The toast is posted to the UI thread because this code runs
                            // asynchronously.
                            callback.onProgress(new Progress<BookPublisher.PublishStep>(
                                    BookPublisher.PublishStep.PUBLISH_PACK,
                                    100L,
                                    100L,
                                    getString(R.string.book_pack_failed)));
                            // show message on UI thread
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UiUtil.showToast(
                                            R.string.book_pack_failed
                                    );
                                }
                            });
                        }
                    }
                }
        );
    }

    @NonNull
    @Override
    public String getPageName() {
        return "BookEdit";
    }

    /**
     * Turns publisher callbacks into ProgressTracker updates posted on the default EventBus; each
     * instance is created for one publish run of one book.
     */
    private static class BookPublishCallback implements BookPublisher.PublishListener {

        ProgressTracker<BookPublisher.PublishStep, String> packMessages;

        ProgressTracker<EncryptedBook, BookPublisher.PublishStep> bookResults;

        BookPublishCallback(@NonNull EncryptedBook book) {
            // The overall tracker is keyed by the book and sized by the number of PublishStep
            // values.
            bookResults = new ProgressTracker<>(book,
                    BookPublisher.PublishStep.values().length);
        }

        public void onProgress(@NonNull Progress<BookPublisher.PublishStep> progress) {
            // Each update is stored under the step's label, and the whole tracker, not the single
            // progress, is posted each time.
            bookResults.updateMessage(progress.getKey().getLabel(), progress);
            EventBus.getDefault().post(bookResults);
        }

        @Override
        public void save(EncryptedBook book, ProgressTracker<EncryptedBook, String> zipMessage) {
            // The pack tracker is created on the first save call with that call's maximum and
            // reused afterwards, so later changes to zipMessage's maximum are not picked up. Each
            // zip update is then forwarded through onProgress as a pack step.
            if (null == packMessages) {
                packMessages = new ProgressTracker<>(
                        BookPublisher.PublishStep.PUBLISH_PACK, zipMessage.getMax());
            }
            packMessages.updateMessage(null, zipMessage.getLastUpdate());
            onProgress(packMessages);
        }
    }
}
