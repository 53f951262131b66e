/*
 * Runs the editor page for the document linked to a book object. loadData finds the object and its
 * document and records a LoadState on the shared DocModel, creating the document when it has no
 * source file yet. showHtml renders the document to an html file on a background thread and points
 * the web container's HtmlSourceModel at that file. The pick methods start activities under named
 * request codes, and onRequestResult sends the results to tag-link insertion, image or photo
 * attachment, or resolveFile. resolveFile links a picked document file to the object, in some
 * cases only after a snackbar confirmation. EditorController draws an empty-state tip with create
 * and pick buttons while the model is EMPTY.
 */
package com.melvario.yomemory.common.book.ui.doc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.document2.DocumentCodec;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.YmdTableManager;
import com.melvario.yomemory.common.book.ui.event.PendingAction;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.ui.html.HtmlSourceModel;
import com.melvario.yomemory.common.ui.html.UrlOverrideHandler;
import com.melvario.yomemory.common.ui.html.WebTangramContainer;
import com.melvario.yomemory.common.ui.pick.FilePickModel;
import com.melvario.yomemory.common.ui.pick.PickMode;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.common.util.PickHelper;
import com.melvario.yomemory.common.util.UrlUtil;

import java.io.File;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectKey;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.ViewController;
import org.melvario.ui.DialogOptions;
import org.melvario.ui.TipAction;
import org.melvario.ui.TipViewBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class YmdHtmlEditorPage extends BookDependentPage {

    /**
     * Assigned in createPlugins; showHtml and its render thread set the file path on this
     * container's model, so it must be assigned before showHtml runs.
     */
    WebTangramContainer webView;

    @Nullable
    private EditorController controller = null;

    @NonNull
    @Override
    protected YomController.StateViewFactory getViewAdapter() {
        return getController();
    }

    @NonNull
    @Override
    public StatefulModel createModel(final Uri uri) {
        return createState(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createPresenter();
    }

    @NonNull
    @Override
    protected TipViewBuilder getStatusViewProvider() {
        return getController();
    }

    @NonNull
    public DocModel.Editor createState(final Uri uri) {
        return new DocModel.Editor(uri);
    }

    public YmdHtmlEditorView createPresenter() {
        return new YmdHtmlEditorView(this);
    }

    @SuppressWarnings({"SameReturnValue", "BooleanMethodIsAlwaysInverted"})
    @NonNull
    protected EditorController getController() {
        if (controller == null) {
            controller = new EditorController(this);
        }
        return controller;
    }

    /**
     * Outside debug mode, a document that already has a source file is only redisplayed, and the
     * status is left as it is. A document without one is created through
     * BookDocumentUtil.createDocument and then rendered with force. In debug mode every load
     * forces a rebuild, and the status comes from showHtml. Any exception marks the load as
     * LOAD_FAILED_LOCAL.
     */
    @Override
    protected final void loadData() {
        final DocModel model = (DocModel) getControllerModel();

        try {
            final BookAccessor book = getBook();

            // A null result means the model's key matches no object in this book, and nothing
            // further can be loaded.
            final MutableObject.MutableObjectHolder object = book.getBookConfig().find(model);
            if (object == null) {
                model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                return;
            }
            // Stores the holder in the model so that loadDocument and the later getObject calls
            // can work from it.
            model.accept(object);

            // A null document leads to EMPTY, and EMPTY makes EditorController show the
            // create/pick tip.
            final DocumentBook doc = DocModel.loadDocument(book, model);
            if (doc != null) {
                if (YomApp.flags.debugging) {
                    showHtml(true);
                } else {
                    if (!ObjectUtils.isEmpty(doc.getSourceFile())) {
                        showHtml(false);
                        return;
                    }

                    if (BookDocumentUtil.createDocument(this, book, model.getObject(), doc)) {
                        showHtml(true);
                        model.setStatus(Model.LoadState.NORMAL);
                        return;
                    }
                    model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                }
            } else {
                model.setStatus(Model.LoadState.EMPTY);
            }
        } catch (final Exception e) {
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        } finally {
            // Sits in finally so that the early returns and the exception path also publish the
            // status they set.
            notifyChange("loadData");
        }
    }

    @NonNull
    @Override
    protected List<ViewController<?, ?>> createPlugins() {
        final List<ViewController<?, ?>> plugins = super.createPlugins();

        // Attaches the web container to the editor's layout box and routes its URL handling
        // through UrlOverrideHandler.
        this.webView = new WebTangramContainer(this, R.id.doc_editor_web_box);
        this.webView.setListener(new UrlOverrideHandler(this, true));
        plugins.add(this.webView);

        final DocumentBook mo = ((DocModel.Editor) getControllerModel()).getDocument();
        // A model that already holds a document with a source file is shown at once from its
        // existing html, without forcing a rebuild.
        if (mo != null && !ObjectUtils.isEmpty(mo.getSourceFile())) {
            showHtml(false);
        }

        return plugins;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public void onRequestResult(@NonNull final AbstractModel.Request request, final int result,
                                final Intent data) {
        // Cancelled or failed results are left entirely to the superclass.
        if (Activity.RESULT_OK != result) {
            super.onRequestResult(request, result, data);
            return;
        }

        String value;
        final String action = request.name;
        // A cancelled web URL only redisplays the current html, without rebuilding it.
        if ("YomWebClient.CANCEL_URL".equals(action)) {
            showHtml(false);
        } else if ((data != null)) {
            // local action
            if ("YmdHtmlEditor.REMOVE_MISS_PHOTO".equals(action)) {
                // nothing is done for this action
            }
            // pick data action
            else if ("YmdHtmlEditor.TAG_PICK".equals(action)) {
                // The tag picker returns its selected ids as a comma-separated "new_value" extra.
                value = data.getStringExtra("new_value");
                addTagLinks(value);
            }
            // other global action
            else {
                value = data.getStringExtra("new_value");
                // A false return means handlePick did not consume the action, so the superclass
                // gets a chance at it.
                if (!handlePick(action, value)) {
                    super.onRequestResult(request, result, data);
                    return;
                }
            }
        }
    }

    /**
     * Appends one markdown link of the form [name](url) per picked tag id and returns how many
     * links were appended. A failed lookup or an unknown id returns 0. A failed append returns its
     * index, which equals the number of links already written: for "a,b,c", a failure on "c"
     * returns 2.
     */
    private int addTagLinks(@Nullable final String value) {
        if (ObjectUtils.isEmpty(value)) {
            return 0;
        }

        final DocModel model = (DocModel) getControllerModel();
        final DocumentBook doc = model.getDocument();
        if (doc == null) {
            return 0;
        }

        final String[] ids = value.split(",");
        String id;
        MutableObject.MutableObjectHolder tag;
        final BookContext book = getBook().getBookConfig();
        for (int i = 0; i < ids.length; i++) {
            id = ids[i];

            try {
                tag = book.findTyped(id);
            } catch (final Exception e) {
                return 0;
            }

            if (tag == null) {
                return 0;
            }

            final String tagUrl = UrlUtil.buildObjectUrl(model.getEncryptedBook(), tag);
            final String tagName = TagUtils.getDisplayName(getContext(), tag);

            try {
                BookDocumentUtil.appendToDocument(this, model.getObject(), doc,
                        "[" + tagName + "](" + tagUrl + ")");
            } catch (Exception e) {
                LogUtil.error("YmdHtmlEditor", "add link failed", e);
                return i;
            }
        }

        // The html is rebuilt only after every link has been appended, so a partial failure
        // returns before any refresh.
        showHtml(true);
        return ids.length;
    }

    /**
     * Returns true when the action was consumed, including the SAME and CONFIRM outcomes of a
     * document pick, and false so that the caller falls back to super. A successful pick sets
     * NORMAL, notifies and force-rebuilds the html. A failed pick or an exception shows a
     * database-error toast.
     */
    private boolean handlePick(@NonNull final String action, @Nullable final String value) {
        if (ObjectUtils.isEmpty(value)) {
            return false;
        }
        final DocModel model = (DocModel) getControllerModel();
        final MutableObject.MutableObjectHolder oh = model.getObject();

        final DocumentBook doc = model.getDocument();

        boolean success = false;

        try {
            if ("YmdHtmlEditor.YMD_PICK".equals(action)) {
                // resolveFile may replace the model's document, so the doc read above can be stale
                // for this branch.
                final SaveResult result = resolveFile(model, getBook(), value);
                switch (result) {
                    case SUCCESS:
                        // Re-read after resolveFile because setDocument has just installed the
                        // newly linked document. The PendingAction posted on the EventBus carries
                        // the object and this document.
                        final DocumentBook localDoc = model.getDocument();
                        if (localDoc != null) {
                            final PendingAction pendingAction = new PendingAction(oh, localDoc);
                            EventBus.getDefault().post(pendingAction);
                            success = true;
                        }
                        break;
                    case FAILED:
                        break;
                    // SAME needs no change, and CONFIRM is finished later by the snackbar listener
                    // in confirmReuse, so neither should refresh here.
                    default:
                        // confirm or same document
                        return true;
                }
            } else if ("YmdHtmlEditor.IMAGE_PICK".equals(action)) {
                // Images and photos can only be attached to an existing document, so a missing one
                // leaves the action unhandled.
                if (doc == null) {
                    return false;
                }
                success = BookDocumentUtil.addImageFiles(this, oh, doc, value);
            } else if ("YmdHtmlEditor.PHOTO_PICK".equals(action)) {
                if (doc == null) {
                    return false;
                }

                success = BookDocumentUtil.addPhotoFiles(this, oh, doc, value);
            } else {
                return false;
            }
        } catch (final Exception e) {
            LogUtil.error(getPageName(), "pick file failed", e);
            success = false;
        }

        if (!success) {
            UiUtil.showToast(R.string.common_database_error);
            return false;
        }

        model.setStatus(Model.LoadState.NORMAL);
        notifyChange("onFilePicked");
        showHtml(true);
        return true;
    }

    /**
     * Links the picked file to the current object, creating its document entry if needed;
     * asks for confirmation when the document is already linked to other objects.
     */
    @SuppressWarnings("unused")
    private SaveResult resolveFile(@NonNull final DocModel model, @NonNull final BookAccessor book,
                                   @NonNull final String file) {
        // Returns SAME when the file is already the current document's source. It returns SUCCESS
        // or FAILED when a new or unlinked document record is linked, and CONFIRM when the record
        // is already referenced by other objects.
        final BookContext ctx = book.getBookConfig();

        final MutableObject.MutableObjectHolder oh = model.getObject();
        final DocumentBook doc = model.getDocument();
        if (doc != null && doc.getSourceFile().equals(file)) {
            return SaveResult.SAME;
        }

        final YmdTableManager fileTable = ctx.getTable(YmdTableManager.class);

        // Looks for an existing document record that was created for this same source file.
        final DocumentBook localDoc = fileTable.findBySourceFile(file);

        if (localDoc == null) {
            // Creating the record and linking it share one transaction. It is marked successful
            // only when the link succeeds, and endTransaction in finally also runs when the null
            // check below throws.
            ctx.startTransaction();
            try {
                final DocumentBook df = BookDocumentUtil.createYmdFile(ctx, null, file);
                if (df == null) {
                    throw new RuntimeException("create ymd object for local file failed.");
                }

                final boolean result = BookDocumentUtil.linkDocument(ctx, oh, df);
                if (result) {
                    model.setDocument(df);
                    ctx.markTransactionSuccessful();
                }
                return result ? SaveResult.SUCCESS : SaveResult.FAILED;
            } finally {
                ctx.endTransaction();
            }
        }
        final ObjectRelationTableManager relTable = ctx.getTable(
                ObjectRelationTableManager.class);
        final List<ObjectKey> related = relTable.findRelatedObjectsByRef(localDoc);

        // A record that no object references is linked directly, without a transaction.
        if (related.isEmpty()) {
            final boolean result = BookDocumentUtil.linkDocument(ctx, oh, localDoc);
            if (result) {
                model.setDocument(localDoc);
            }
            return result ? SaveResult.SUCCESS : SaveResult.FAILED;
        }
        // The dialog runs asynchronously. CONFIRM tells handlePick to stop without refreshing, and
        // the snackbar action completes the link.
        confirmReuse(ctx, oh, doc, localDoc, related);
        return SaveResult.CONFIRM;
    }

    /**
     * Lists the display names of the other objects one per line, for example "A\nB" for two
     * objects, then offers a reuse action. The action links doc to oh and repeats the success
     * steps of handlePick.
     */
    private void confirmReuse(@NonNull final BookContext ctx,
                              @NonNull final MutableObject.MutableObjectHolder oh,
                              @Nullable final DocumentBook oldDoc,
                              @NonNull final DocumentBook doc,
                              @NonNull final List<ObjectKey> others) {
        final StringBuilder sb = new StringBuilder();
        MutableObject.MutableObjectHolder other;
        for (final ObjectKey o : others) {
            other = ctx.findBook(o.getType(), o.getId());
            sb.append(TagUtils.getDisplayName(getContext(), other)).append("\n");
        }
        if (sb.length() > 0) {
            // Drops the trailing newline that the loop leaves after the last name.
            sb.deleteCharAt(sb.length() - 1);
        }

        UiUtil.showSnackBar(this,
                Message2.ofResIdWithArgs(R.string.doc_file_already_exists,
                        sb),
                Message2.ofResId(R.string.doc_edit_reuse),
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Links only when the user presses the reuse action. A failed link only
                        // shows the database-error toast, and the model is left unchanged.
                        if (BookDocumentUtil.linkDocument(ctx, oh, doc)) {
                            ((DocModel.Editor) getControllerModel()).setDocument(doc);
                            ((DocModel.Editor) getControllerModel()).setStatus(Model.LoadState.NORMAL);
                            notifyChange("showConfirmSameDoc");
                            showHtml(true);

                            final PendingAction action = new PendingAction(oh, doc);
                            EventBus.getDefault().post(action);
                        } else {
                            UiUtil.showToast(R.string.common_database_error);
                        }
                    }
                });
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean releaseView() {
        final BookAccessor book = getBook();
        final DocModel model = (DocModel) getControllerModel();
        DocumentBook doc = DocModel.loadDocument(book, model);
        if (doc == null) {
            doc = BookDocumentUtil.createYmdFor(book.getBookConfig(), model.getObject());
            if (doc == null) {
                UiUtil.showToast(R.string.common_database_error);
                return false;
            }
            model.setDocument(doc);
        }

        return BookDocumentUtil.createDocument(this, book, model.getObject(), doc);
    }

    void pickDocFile() {
        // Limits the picker to DOC and MARKDOWN files. The chosen path comes back under YMD_PICK
        // and is handled by resolveFile.
        PickHelper.startFilePick(this, getString(R.string.doc_edit_PickFile),
                getRequestCode("YmdHtmlEditor.YMD_PICK"),
                new String[]{
                        BookFileType.DOC.getMimeType(),
                        BookFileType.MARKDOWN.getMimeType()
                });
    }

    /**
     * Starts a multi-select pick of JPEG or PNG files once a document exists. The result arrives
     * as IMAGE_PICK and handlePick attaches the files with addImageFiles.
     */
    void scheduleEvent() {
        final DocumentBook doc = ((DocModel.Editor) getControllerModel()).getDocument();
        if (doc == null) {
            UiUtil.showToast(R.string.doc_not_create);
            return;
        }

        final Intent it = PickHelper.createFilePickIntent(getString(R.string.doc_edit_AddImageFile)
                , null, FilePickModel.AcceptMode.FILE, PickModel.SelectionMode.MULTI,
                BookFileType.JPEG.getMimeType(), BookFileType.PNG.getMimeType());
        startActivityForResult(it, getRequestCode("YmdHtmlEditor.IMAGE_PICK"));
    }

    /**
     * Works like scheduleEvent but accepts only JPEG files, and the result is handled as
     * PHOTO_PICK through addPhotoFiles.
     */
    void pickPhoto() {
        final DocumentBook doc = ((DocModel.Editor) getControllerModel()).getDocument();
        if (doc == null) {
            UiUtil.showToast(R.string.doc_not_create);
            return;
        }

        final Intent it = PickHelper.createFilePickIntent(getString(R.string.doc_edit_AddPhotoFile)
                , null, FilePickModel.AcceptMode.FILE, PickModel.SelectionMode.MULTI,
                BookFileType.JPEG.getMimeType());
        startActivityForResult(it, getRequestCode("YmdHtmlEditor.PHOTO_PICK"));
    }

    /**
     * Opens the tag picker in single, add mode for the model's object. The chosen id returns under
     * TAG_PICK and is written as a link by addTagLinks.
     */
    void pickTag() {
        final DocModel model = (DocModel) getControllerModel();
        final DocumentBook doc = model.getDocument();
        if (doc == null) {
            UiUtil.showToast(R.string.doc_not_create);
            return;
        }

        TagUtils.startPickActivity(this, model.getBookId(), model.getObject(), null,
                null, PickModel.SelectionMode.SINGLE, PickMode.PICK_ADD,
                getRequestCode("YmdHtmlEditor.TAG_PICK"));
    }

    /**
     * Shows the html of the document; with force the html file is rebuilt from the document.
     */
    private void showHtml(boolean force) {
        // Returns silently when the book cannot be opened or the page has no host activity,
        // because rendering needs both.
        final BookAccessor navigator;
        try {
            navigator = getBook();
        } catch (final BookException e) {
            return;
        }
        final Activity context = getHostActivity();
        if (context == null) {
            return;
        }
        final EncryptedBook bookFile = navigator.getBook();
        final DocModel model = (DocModel) getControllerModel();
        final DocumentBook doc = model.getDocument();
        // Without a document the page switches to EMPTY, so the create/pick tip replaces the web
        // view.
        if (doc == null) {
            model.setStatus(Model.LoadState.EMPTY);
            UiUtil.showToast(R.string.doc_not_create);
            notifyChange("showHtml");
            return;
        }

        final String htmlPath = BookDocumentUtil.buildHtmlPath(bookFile, doc);
        final File htmlFile = new File(htmlPath);
        final boolean exits = htmlFile.exists();
        // An existing html file is reused when force is false; outside debug mode the web model is
        // pointed at it. When force is true the file is deleted so the decoder writes a fresh one,
        // and a failed delete aborts the refresh.
        if (exits) {
            if (!force) {
                if (!YomApp.flags.debugging) {
                    ((HtmlSourceModel) webView.getModel()).setPath(htmlFile.getAbsolutePath());
                }
                notifyChange("showHtml");
                return;
            } else if (!htmlFile.delete()) {
                UiUtil.showToast(R.string.doc_edit_clear_html_failed);
                return;
            }
        }
        LogUtil.debug("YmdHtmlEditor", htmlFile.length() + ": " + htmlFile
                .getAbsolutePath(), null);

        // In debug mode a LOADING state is shown while the background render runs.
        if (YomApp.flags.debugging) {
            model.setStatus(Model.LoadState.LOADING);
            notifyChange("showHtml");
        }
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Photos are loaded once, before decoding, so that the decoder can embed
                        // them.
                        if (!doc.isPhotoInitialized()) {
                            BookDocumentUtil.loadPhotos(navigator, doc);
                        }

                        final DocumentCodec.DocumentDecoder decoder = new DocumentCodec
                                .DocumentDecoder(navigator);

                        // The decoder writes the html for the model's object and returns its path.
                        // An empty path is only logged, but the status still becomes NORMAL.
                        final String htmlFile = decoder
                                .decodeToHtmlFile(context, model.getObject());
                        if (ObjectUtils.isEmpty(htmlFile)) {
                            LogUtil.warn(getPageName(), "html file is empty", null);
                        } else {
                            ((HtmlSourceModel) webView.getModel()).setPath(htmlFile);
                            LogUtil.debug("YmdHtmlEditor", "Owner: " + UrlUtil
                                    .buildObjectUrl(model.getEncryptedBook(), model.getObject()), null);
                            LogUtil.debug("YmdHtmlEditor", "Doc: " + UrlUtil
                                    .buildObjectUrl(model.getDocument()), null);
                            LogUtil.debug("YmdHtmlEditor", new File(htmlFile).length() +
                                    ": " + htmlFile, null);
                        }
                        model.setStatus(Model.LoadState.NORMAL);
                        notifyChange("convertMarkdownToHtml");
                    }
                }, getPageName() + ".convertMarkdownToHtml"
        ).

                start();
    }

    void refreshHtml() {
        // Always forces a rebuild, so edits made to the document since the last render are picked
        // up.
        final boolean force = true;
        showHtml(force);
    }

    @NonNull
    @Override
    public String getPageName() {
        // Used as a log tag and as the prefix of the render thread's name.
        return "YmdHtmlEditor";
    }

    /**
     * Builds the page's state views from the Editor model and replaces the default view with an
     * actionable tip while the model is EMPTY.
     */
    private class EditorController extends YomController.StateViewFactory<DocModel.Editor> {

        /**
         * Maps a tip button's request code back to its request name. CREATE_DOC creates the
         * document through releaseView and force-renders it, while YMD_PICK opens the document
         * file picker.
         */
        private TipViewBuilder.OnTipButtonClickListener actionListener =
                new TipViewBuilder.OnTipButtonClickListener() {
                    @Override
                    public void onTipButtonClick(@NonNull final TipAction action) {
                        final AbstractModel.Request request =
                                YmdHtmlEditorPage.this.getRequest(action.getRequestCode());
                        // Request codes this page did not register resolve to null and are
                        // ignored.
                        if (request == null) {
                            return;
                        }
                        final String act = request.name;

                        if ("YmdHtmlEditor.CREATE_DOC".equals(act)) {
                            if (releaseView()) {
                                ((DocModel) YmdHtmlEditorPage.this.getControllerModel())
                                        .setStatus(Model.LoadState.NORMAL);
                                YmdHtmlEditorPage.this.notifyChange("createDocument");
                                showHtml(true);
                            }
                        } else if ("YmdHtmlEditor.YMD_PICK".equals(act)) {
                            pickDocFile();
                        }
                    }
                };

        EditorController(@NonNull final YmdHtmlEditorPage page) {
            super(page);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        @Nullable
        public View createView(@NonNull final DocModel.Editor model) {
            // Only the EMPTY state gets the custom tip; every other state uses the superclass
            // view.
            if (Model.LoadState.EMPTY == model.getStatus()) {
                return createEmptyView();
            }
            return super.createView(model);
        }

        View createEmptyView() {
            // Returns null when the page is detached, because the tip cannot be inflated without a
            // context.
            final Context context = getContext();
            if (context == null) {
                return null;
            }
            // The two buttons carry the request codes that actionListener resolves back to
            // CREATE_DOC and YMD_PICK.
            final TipAction newAction = new TipAction(
                    Message2.ofResId(R.string.doc_edit_CreateFile),
                    null, null, YmdHtmlEditorPage.this.getRequestCode("YmdHtmlEditor.CREATE_DOC"));
            final TipAction pickAction = new TipAction(
                    Message2.ofResId(R.string.doc_edit_PickFile),
                    null, null, YmdHtmlEditorPage.this.getRequestCode("YmdHtmlEditor.YMD_PICK"));
            final DialogOptions dialogOptions = new DialogOptions.DialogOptionsBuilder()
                    .setTitle(R.string.doc_not_create).setMessage(0)
                    .setStyle(R.drawable.app_empty)
                    .addButtons(newAction, pickAction)
                    .build();
            return inflateTip(context, super.getContainer(), dialogOptions, actionListener);
        }
    }

}
