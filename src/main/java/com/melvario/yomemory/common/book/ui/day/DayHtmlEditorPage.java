/*
 * Shows one book page as HTML in an embedded web container, and lets the user swap the page's CSS,
 * open a document editor, and reorder or toggle the page's show types. loadHtml does the HTML
 * work. If an HTML file already exists and no rebuild is asked for, it points the web model at
 * that file. Otherwise it decodes the page to a new file on a worker thread and then reloads the
 * web view on the UI thread. Rebuilds come from activity results, from matching PendingAction
 * events received between onStart and onStop, and from scheduleEvent. loadHtml dereferences
 * htmlEditor, so it relies on createPlugins having run first.
 */
package com.melvario.yomemory.common.book.ui.day;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.document2.DocumentCodec.DocumentDecoder;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.storage.BookPageHelper;
import com.melvario.yomemory.common.book.ui.doc.DocModel;
import com.melvario.yomemory.common.book.ui.event.PendingAction;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.ui.html.HtmlSourceModel;
import com.melvario.yomemory.common.ui.html.UrlOverrideHandler;
import com.melvario.yomemory.common.ui.html.WebTangramContainer;
import com.melvario.yomemory.common.util.PickHelper;

import java.io.File;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.model.MutableObject;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.ViewController;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;

public class DayHtmlEditorPage extends DayRelatedPage implements Marker2 {
    /**
     * Created in createPlugins. loadHtml and its worker thread read this container's model, and
     * the reload step uses its navigator.
     */
    WebTangramContainer htmlEditor;

    /**
     * The rest of the class casts getModel() to EditableDayPage or BaseDayPage, so whatever
     * createLoader returns must stay compatible with those casts.
     */
    @NonNull
    @Override
    public StatefulModel createModel(Uri data) {
        return createLoader(data);
    }

    @NonNull
    public BaseDayPage.EditableDayPage<BookPage> createLoader(Uri data) {
        // The tag cache is obtained for this controller and handed to the model together with the
        // page URI.
        return new BaseDayPage.EditableDayPage<>(data, TagCache.forController(this));
    }

    @Override
    public ModelHost createMvcView() {
        return createController();
    }

    public DayEditorView createController() {
        return new DayEditorView(this);
    }

    @NonNull
    @Override
    protected List<ViewController<?, ?>> createPlugins() {
        // Keeps the plugins from the superclass and appends the web container, which is bound to
        // the diary_editor_web_box view.
        List<ViewController<?, ?>> plugins = super.createPlugins();
        htmlEditor = new WebTangramContainer(this, R.id.diary_editor_web_box);
        htmlEditor.setListener(new UrlOverrideHandler(this, true));
        plugins.add(htmlEditor);
        // The model's document must have a non-empty source file before anything is shown. Here
        // any existing HTML file is reused rather than rebuilt.
        if (!ObjectUtils.isEmpty(((BaseDayPage.EditableDayPage) getModel()).getDocument().getSourceFile())) {
            loadHtml(false);
        }
        return plugins;
    }

    @Override
    public void onRequestResult(@NonNull AbstractModel.Request request, int resultCode,
            @Nullable Intent data) {
        // Canceled or failed results are dropped for every request name.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        final String actionName = request.name;
        // CANCEL_URL is checked before the null-data test, so it re-shows the existing HTML even
        // when the result carries no Intent.
        if ("YomWebClient.CANCEL_URL".equals(actionName)) {
            loadHtml(false);
            return;
        }
        if (data == null) {
            return;
        }
        // A YMD edit forces a full rebuild. A CSS pick passes the picked value from the
        // "new_value" extra. Any other request name is ignored.
        if (Action.YMD_EDIT.equals(actionName)) {
            loadHtml(true);
        } else if (Action.CSS_PICK.equals(actionName)) {
            applyCssValue(actionName, data.getStringExtra("new_value"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits onDocumentChanged to the started
        // state.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDayLoaded(@NonNull BookAccessor book) {
        if (!ObjectUtils.isEmpty(((BaseDayPage.EditableDayPage) getModel()).getDocument().getSourceFile())) {
            loadHtml(false);
        }
    }

    /**
     * Returns false with no toast when the value is empty or the event name is not handled, and
     * returns true for every other outcome. On success the page's CSS file is set to the new
     * item's id and the HTML is rebuilt. A null item or any exception shows the database error
     * toast instead.
     */
    private boolean applyCssValue(String eventName, @Nullable String value) {
        if (ObjectUtils.isEmpty(value)) {
            return false;
        }
        final BookPage page = ((BaseDayPage.EditableDayPage<BookPage>) getModel()).getPage();
        final BookAccessor book = getBook();
        boolean done;
        FileBookItem item;
        try {
            switch (eventName) {
                case Action.CSS_PICK:
                    item = BookDocumentUtil.createCssItem(book, page, value);
                    done = item != null;
                    if (done) {
                        page.setCssFile(item.getObject().getId());
                    }
                    break;
                default:
                    return false;
            }
        } catch (Exception e) {
            done = false;
        }
        if (done) {
            loadHtml(true);
        } else {
            UiUtil.showToast(R.string.common_database_error);
        }
        return true;
    }

    /**
     * Decides what the document editor works on. For a v3 page whose content holder is a
     * DocumentBook, it uses the page itself. For a v3 page with any other content holder, it uses
     * that holder. For every other page, it uses the page. The new editor replaces whatever
     * fragment is in diary_doc_editor_box.
     */
    void openDocEditor() {
        BaseDayPage<BookPage> model = (BaseDayPage) getModel();
        final BookPage page = model.getPage();
        final DocModel.Editor pi;
        if (com.melvario.yomemory.v3.book.BookPage.class.isInstance(page)) {
            com.melvario.yomemory.v3.book.BookPage pageV3 =
                    (com.melvario.yomemory.v3.book.BookPage) page;
            final MutableObject.MutableObjectHolder oldVersionContent = pageV3.getContent();
            if (DocumentBook.class.isInstance(oldVersionContent)) {
                pi = new DocModel.Editor(true, model.getEncryptedBook(), page, model.getDocument());
            } else {
                pi = new DocModel.Editor(true, model.getEncryptedBook(), oldVersionContent, model.getDocument());
            }
        } else {
            pi = new DocModel.Editor(true, model.getEncryptedBook(), page, model.getDocument());
        }
        FragmentController docEditor =
                FragmentFactory.createControllerForPage(this, "doc_edit", pi);
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.diary_doc_editor_box, docEditor);
        transaction.commit();
    }

    /**
     * Opens a file picker limited to the CSS MIME type. The pick returns through onRequestResult
     * under the CSS_PICK request code.
     */
    void releaseView() {
        PickHelper.startFilePick(this, getString(R.string.diary_edit_PickCssFile),
                getRequestCode(Action.CSS_PICK), new String[]{BookFileType.CSS.getMimeType()});
    }

    /**
     * Does nothing when the fragment has no host activity.
     */
    void showDayInfo() {
        final FragmentActivity activity = this.getHostActivity();
        if (activity == null) {
            return;
        }
        BookNavigator.playPageAnimation(activity, getBook(),
                ((BaseDayPage.EditableDayPage<BookPage>) getModel()).getPage());
    }

    /**
     * Returns silently if the book cannot be opened or there is no host activity. With createNew
     * false and the file present, it only updates the path and notifies. With createNew true and
     * the file present, it deletes the file first and stops with a toast if the delete fails. When
     * the file is missing, it decodes whatever createNew is.
     */
    void loadHtml(final boolean createNew) {
        final BookAccessor book;
        try {
            book = this.getBook();
        } catch (BookException e) {
            return;
        }
        final Activity activity = this.getHostActivity();
        if (activity == null) {
            return;
        }
        final EncryptedBook encryptedBook = book.getBook();
        final BaseDayPage<BookPage> model = (BaseDayPage) getModel();
        final BookPage page = model.getPage();
        final DocumentBook document = model.getDocument();
        final File htmlFile =
                new File(BookDocumentUtil.buildHtmlPath(encryptedBook, document));
        if (htmlFile.exists()) {
            if (!createNew) {
                ((HtmlSourceModel) htmlEditor.getModel()).setPath(htmlFile.getAbsolutePath());
                notifyChange(Html.SOURCE.SHOW_HTML);
                return;
            } else {
                if (!htmlFile.delete()) {
                    UiUtil.showToast(R.string.doc_edit_clear_html_failed);
                    return;
                }
            }
        }
        // The worker thread loads the document's photos only if they are not initialized yet. It
        // then decodes the page to an HTML file and sets that path on the web model. setPath and
        // notifyChange run on the worker thread itself, and only the navigator reload is posted to
        // the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!document.isPhotoInitialized()) {
                    BookDocumentUtil.loadPhotos(book, document);
                }
                String htmlFile = new DocumentDecoder(book).decodeToHtmlFile(activity, page);
                ((HtmlSourceModel) htmlEditor.getModel()).setPath(htmlFile);
                notifyChange(Html.SOURCE.SHOW_HTML);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        htmlEditor.getNavigator().reload();
                    }
                });
            }
        }, getPageName() + ".convertMarkdownToHtml");
        thread.start();
    }

    /**
     * Edits the list returned by getShowTypes and passes it to savePageTypes. Showing puts
     * ANIMATION first and saves only when ANIMATION was absent. Hiding removes ANIMATION and saves
     * in every case.
     */
    void updateVisibility(boolean visible) {
        final BookPage page = ((BaseDayPage.EditableDayPage<BookPage>) getModel()).getPage();
        List<BookPage.PageShowType> pageShowTypes = page.getShowTypes();
        final BookAccessor book = this.getBook();
        if (visible) {
            if (pageShowTypes.contains(BookPage.PageShowType.ANIMATION)) {
                return;
            }
            pageShowTypes.add(0, BookPage.PageShowType.ANIMATION);
            new BookPageHelper().savePageTypes(book, page, pageShowTypes);
        } else {
            pageShowTypes.remove(BookPage.PageShowType.ANIMATION);
            new BookPageHelper().savePageTypes(book, page, pageShowTypes);
        }
    }

    /**
     * Example: for [B, ANIMATION, C], promoting C removes ANIMATION to give [B, C], then removes C
     * to give [B], then inserts C to give [C, B], then reinserts ANIMATION to give [ANIMATION, C,
     * B]. The result is then saved.
     */
    void promoteType(@NonNull BookPage.PageShowType type) {
        final BookAccessor book = this.getBook();
        final BookPage page = ((BaseDayPage.EditableDayPage<BookPage>) getModel()).getPage();
        List<BookPage.PageShowType> pageShowTypes = page.getShowTypes();
        boolean needAnimation = pageShowTypes.contains(BookPage.PageShowType.ANIMATION);

        // the animation type, if present, always stays in front of the promoted type
        pageShowTypes.remove(BookPage.PageShowType.ANIMATION);
        pageShowTypes.remove(type);
        pageShowTypes.add(0, type);
        if (needAnimation) {
            pageShowTypes.add(0, BookPage.PageShowType.ANIMATION);
        }
        new BookPageHelper().savePageTypes(book, page, pageShowTypes);
    }

    /**
     * Always forces a rebuild, deleting any existing HTML file first.
     */
    void scheduleEvent() {
        loadHtml(true);
    }

    /**
     * Delivered on the main thread. Only events whose action equals the current page, by equals,
     * trigger a rebuild; all others are ignored.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    private void onDocumentChanged(@NonNull final PendingAction pendingAction) {
        if (!pendingAction.getAction().equals(((BaseDayPage.EditableDayPage) getModel()).getPage())) {
            return;
        }
        scheduleEvent();
    }

    @Override
    @NonNull
    public final String getPageName() {
        // Also serves as the prefix of the worker thread name in loadHtml.
        return "DayHtmlEditor";
    }

    /**
     * onRequestResult matches on these request names, and releaseView uses CSS_PICK to obtain its
     * request code.
     */
    private interface Action {
        String YMD_EDIT = "DayHtmlEditor.YMD_EDIT";
        String CSS_PICK = "DayHtmlEditor.CSS_PICK";
    }

    /**
     * Change key passed to notifyChange once a new HTML path is set on the web model.
     */
    private interface Html {
        interface SOURCE {
            String SHOW_HTML = "showHtml";
        }
    }
}
