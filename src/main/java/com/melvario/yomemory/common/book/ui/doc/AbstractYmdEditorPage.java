/*
 * Backs a page that edits the document linked to a book object. loadData refines a NEED_LOAD
 * status through the subclass's handleStatus, or marks it EMPTY when the model has no document.
 * EmptyPageController then shows a tip whose create and pick buttons lead to rebuildDocument or
 * pickYmdFile. A picked file goes through resolvePickedFile, which reports the same file,
 * re-points the document, creates and links a new record, links an unreferenced record, or asks
 * the user in showReuseConfirm. Between onCreate and onDestroy the page listens on the default
 * EventBus, and a DocReloadEvent from another page for the same document calls releaseView.
 */
package com.melvario.yomemory.common.book.ui.doc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.gps.YmdTableManager;
import com.melvario.yomemory.common.book.ui.event.PendingAction;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.util.PickHelper;

import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectKey;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.DialogOptions;
import org.melvario.ui.TipAction;
import org.melvario.ui.TipViewBuilder;
import org.melvario.ui.UiUtil;

public abstract class AbstractYmdEditorPage<M extends DocModel.Editor, V extends FragmentView<M>>
        extends YmdPage<M, V> implements Marker2 {

    /**
     * Created lazily by getController, so getViewAdapter and getStatusViewProvider hand out this
     * same instance.
     */
    private EmptyPageController controller = null;

    @Override
    @NonNull
    protected YomController.StateViewFactory getViewAdapter() {
        return getController();
    }

    @Override
    @NonNull
    protected TipViewBuilder getStatusViewProvider() {
        return getController();
    }

    @Override
    protected boolean handleBackPress() {
        // Without the first flag the press is handled normally. resolvePickedFile sets the flag
        // after a new file is picked; then the host activity, if attached, gets RESULT_OK,
        // jumpToExternalApp runs, and the press is consumed.
        if (!getModel().getFlags().isFirst()) {
            return super.handleBackPress();
        }
        Activity activity = getHostActivity();
        if (null != activity) {
            activity.setResult(Activity.RESULT_OK);
        }
        jumpToExternalApp();
        return true;
    }

    @NonNull
    protected EmptyPageController getController() {
        if (null == controller) {
            controller = new EmptyPageController(this);
        }
        return controller;
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // Registration lets onContentChange receive DocReloadEvent; onDestroy unregisters, so the
        // two calls must stay paired.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void loadData() {
        final M model = getModel();
        Model.LoadState loadState;
        try {
            // The superclass fills the model first; only a NEED_LOAD status is refined below, and
            // any other status is written back unchanged.
            super.loadData();
            loadState = model.getStatus();
            if (Model.LoadState.NEED_LOAD == loadState) {
                final DocumentBook doc = model.getDocument();
                if (null == doc) {
                    // EMPTY makes EmptyPageController build the create/pick tip instead of the
                    // normal view.
                    loadState = Model.LoadState.EMPTY;
                } else {
                    loadState = handleStatus(doc);
                }
            }
        } catch (Exception e) {
            // An exception from the superclass or handleStatus becomes LOAD_FAILED_LOCAL, so a
            // status is set and a change is notified on every path.
            loadState = Model.LoadState.LOAD_FAILED_LOCAL;
        }
        model.setStatus(loadState);
        notifyChange("loadData");
    }

    /**
     * ASYNC delivery runs this off the posting thread, so releaseView implementations must cope
     * with a background thread.
     */
    @Subscriber(mode = ThreadMode.ASYNC)
    private void onContentChange(DocReloadEvent event) {
        final DocumentBook doc = getModel().getDocument();
        if (null == doc) {
            return;
        }
        final AbstractYmdEditorPage page = event.page;
        // Events this page posted itself are ignored, so a page does not reload its own change.
        if (this == page) {
            return;
        }
        // Only a document with the same plug id as this page's document triggers releaseView.
        if (event.doc.getPlug().getId() != doc.getPlug().getId()) {
            return;
        }
        releaseView();
    }

    /**
     * Called only from loadData, when the status is NEED_LOAD and the document is non-null; the
     * returned state is stored on the model.
     */
    protected abstract Model.LoadState handleStatus(@NonNull DocumentBook doc);

    /**
     * Called when another page changed the same document, and after a reuse is confirmed in
     * showReuseConfirm.
     */
    protected abstract void releaseView();

    /**
     * Swaps in a create/pick tip view when the model status is EMPTY; any other status uses the
     * superclass view.
     */
    protected class EmptyPageController extends YomController.StateViewFactory<M> {

        /**
         * Both keys are prefixed with the page name; they create the tip buttons' request codes
         * and are matched again on click through getRequest.
         */
        private final String pickYmdKey = AbstractYmdEditorPage.this
                .getPageName() + ".YMD_PICK";

        private final String createDocKey = AbstractYmdEditorPage.this.getPageName
                () + ".CREATE_DOC";

        private TipViewBuilder.OnTipButtonClickListener tipButtonListener = new
                TipViewBuilder.OnTipButtonClickListener() {
                    @Override
                    public void onTipButtonClick(@NonNull TipAction tip) {
                        final AbstractModel.Request request = getRequest(tip
                                .getRequestCode());
                        // A request code with no registered request is ignored.
                        if (null == request) {
                            return;
                        }

                        final String name = request.name;
                        if (createDocKey.equals(name)) {
                            rebuildDocument();
                        } else if (pickYmdKey.equals(name)) {
                            // false means the picked file is linked to the object, not used as a
                            // new path for an existing document.
                            pickYmdFile(false);
                        }
                    }
                };

        EmptyPageController(
                @NonNull final AbstractYmdEditorPage page) {
            super(page);
        }

        @Override
        @Nullable
        public View createView(@NonNull final M model) {
            if (Model.LoadState.EMPTY == model.getStatus()) {
                return buildEmptyView();
            }
            return super.createView(model);
        }

        View buildEmptyView() {
            final Context context = getContext();
            // Without a context (page detached) no view is built and null is returned.
            if (null == context) {
                return null;
            }
            final TipAction createAction = new TipAction(Message2.ofResId(R.string
                    .doc_edit_CreateFile), null, null, getRequestCode(createDocKey));
            final TipAction pickAction = new TipAction(Message2.ofResId(R.string
                    .doc_edit_PickFile), null, null, getRequestCode(pickYmdKey));
            final DialogOptions options = new DialogOptions
                    .DialogOptionsBuilder()
                    .setTitle(R.string.doc_not_create)
                    .setMessage(0)
                    .setStyle(R.drawable.app_empty)
                    .addButtons(createAction, pickAction)
                    .build();
            // The tip is inflated into the superclass container, and tipButtonListener dispatches
            // its two buttons.
            return inflateTip(context, super.getContainer(), options, tipButtonListener);
        }
    }

    /**
     * rebuildDocument runs only when the yes/no dialog returns RESULT_OK; any other result leaves
     * the document untouched.
     */
    void showRebuildDialog() {
        UiUtil.showYesNoDialog(
                AbstractYmdEditorPage.this,
                Message2.ofResId(R.string.doc_edit_rebuild_title),
                Message2.ofResId(R.string.doc_edit_rebuild_msg),
                createRequestCode(getPageName() + ".rebuildDoc()", new
                        ActivityResultCallback.AsyncResultCallback() {
                            @Override
                            public void onActivityResult(final int
                                                                 resultCode,
                                                         @Nullable final Intent
                                                                 data) {
                                if (Activity.RESULT_OK !=
                                        resultCode) {
                                    return;
                                }
                                AbstractYmdEditorPage.this.rebuildDocument();
                            }
                        }));
    }

    /**
     * Reloads the document through DocModel.loadDocument. If there is none, a new record is built
     * from the book config and object and stored on the model, and false is returned if that
     * fails. Otherwise the result of BookDocumentUtil.createDocument for that document is
     * returned.
     */
    private boolean rebuildDocument() {
        final BookAccessor book = getBook();
        final DocModel model = getModel();
        DocumentBook doc = DocModel.loadDocument(book, model);
        if (null == doc) {
            doc = BookDocumentUtil.createYmdFor(book.getBookConfig(), model
                    .getObject());
            if (null == doc) {
                return false;
            }
            model.setDocument(doc);
        }
        return BookDocumentUtil.createDocument(AbstractYmdEditorPage.this,
                book, model.getObject(), doc);
    }

    /**
     * The picker is limited to DOC and MARKDOWN mime types. changeFile true re-points the existing
     * document instead of linking the file.
     */
    void pickYmdFile(final boolean changeFile) {
        PickHelper.startFilePick(AbstractYmdEditorPage.this, getString(R
                .string.doc_edit_PickFile), createRequestCode(getPageName() + "" +
                ".pickYmdFile", new ActivityResultHandler
                .AsyncResultHandler() {

            @Override
            protected void onValueSelected(@NonNull final String file) {
                final M model = getModel();
                final SaveResult result =
                        resolvePickedFile(model, getBook(), changeFile, file);
                // Only SUCCESS with a document posts a PendingAction and reloads. SAME and FAILED
                // do nothing; CONFIRM finishes later in the reuse dialog.
                switch (result) {
                    case SUCCESS: {
                        final DocumentBook doc = model.getDocument();
                        if (null != doc) {
                            final MutableObject.MutableObjectHolder
                                    objectHolder = model.getObject();
                            EventBus.getDefault().post(new PendingAction
                                    (objectHolder, doc));
                            loadDataAsync("pickDockFile");
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }), new String[]{BookFileType.DOC.getMimeType(), BookFileType.MARKDOWN
                .getMimeType()});
    }

    /**
     * Outcomes are checked in order: same file, change of path, unknown file (create and link), a
     * record that no object references (link), and otherwise a confirmation dialog.
     */
    private SaveResult resolvePickedFile(@NonNull final M model, @NonNull
    final BookAccessor
                                                 accessor, boolean
                                                 changeFile, @NonNull final
                                         String
                                                 file) {
        final BookContext bookContext = accessor.getBookConfig();
        final MutableObject.MutableObjectHolder holder = model
                .getObject();
        final DocumentBook existing = model.getDocument();
        // Picking the document's current source file returns SAME before any flag is set.
        if (null != existing && existing.getSourceFile().equals(file)) {
            // the same file.
            return SaveResult.SAME;
        }
        // Both flags are set before the outcome is known, so they stay set even when linking
        // fails; the first flag changes handleBackPress.
        model.getFlags().enableFirst();
        model.getFlags().enableSecond();
        if (changeFile) {
            // try to change current document file
            if (null == existing || ObjectKey.ZERO_ID == existing.getId()) {
                throw new IllegalStateException("document not create, cannot"
                        + " change file");
            }
            return BookDocumentUtil.changePath(bookContext, holder, existing,
                    file) ? SaveResult.SUCCESS : SaveResult.FAILED;
        }

        final YmdTableManager ymdTable = bookContext.getTable
                (YmdTableManager.class);
        // A record already pointing at this source file is reused instead of creating a duplicate.
        final DocumentBook existingYmd = ymdTable.findBySourceFile(file);
        if (null == existingYmd) {
            // need to create ymd
            bookContext.startTransaction();
            try {
                final DocumentBook createYmd;
                final boolean linkSuccess;
                createYmd = BookDocumentUtil.createYmdFile(bookContext, null,
                        file);
                if (null == createYmd) {
                    throw new RuntimeException("create ymd object for local "
                            + "file failed.");
                }
                linkSuccess = BookDocumentUtil.linkDocument(bookContext,
                        holder, createYmd);
                if (linkSuccess) {
                    model.setDocument(createYmd);
                    bookContext.markTransactionSuccessful();
                }
                return linkSuccess ? SaveResult.SUCCESS : SaveResult.FAILED;
            } finally {
                bookContext.endTransaction();
            }
        }

        // The objects that already reference the found record decide between linking directly and
        // asking the user.
        final List<ObjectKey> related = bookContext.getTable
                (ObjectRelationTableManager.class).findRelatedObjectsByRef(existingYmd);
        if (related.isEmpty()) {
            final boolean linkSuccess = BookDocumentUtil.linkDocument
                    (bookContext, holder, existingYmd);
            if (linkSuccess) {
                model.setDocument(existingYmd);
            }
            return linkSuccess ? SaveResult.SUCCESS : SaveResult.FAILED;
        }
        // CONFIRM returns at once; the link itself happens in the dialog callback if the user
        // agrees.
        showReuseConfirm(bookContext, holder, existing, existingYmd, related);
        return SaveResult.CONFIRM;
    }

    /**
     * Lists the display names of the objects already referencing newDoc, one per line, in the
     * message of a yes/no dialog.
     */
    private void showReuseConfirm(@NonNull final BookContext bookContext,
                                  @NonNull final MutableObject.MutableObjectHolder
                                          holder, @Nullable final
                                  DocumentBook oldDoc, @NonNull final
                                  DocumentBook newDoc, @NonNull final
                                  List<ObjectKey> objects) {
        final StringBuilder sb = new StringBuilder();
        for (ObjectKey key : objects) {
            final MutableObject.MutableObjectHolder target = bookContext.findBook(key.getType(),
                    key.getId());
            sb.append(TagUtils.getDisplayName(getContext(), target));
            sb.append("\n");
        }
        UiUtil.showYesNoDialog(
                AbstractYmdEditorPage.this,
                Message2.ofResId(R.string.doc_edit_reuse_title),
                Message2.ofResIdWithArgs(R.string.doc_edit_reuse_msg, sb),
                createRequestCode(getPageName() + ".", new ActivityResultCallback
                        .MainThreadResultCallback() {

                    // Runs on the main thread. On RESULT_OK it links newDoc, sets it with status
                    // NORMAL, notifies, calls releaseView and posts a PendingAction. A failed link
                    // shows a database error toast instead.
                    @Override
                    public void onActivityResult(int resultCode, @Nullable Intent data) {
                        if (Activity.RESULT_OK != resultCode) {
                            return;
                        }
                        if (BookDocumentUtil.linkDocument(bookContext,
                                holder, newDoc)) {
                            getModel().setDocument(newDoc);
                            getModel().setStatus(Model.LoadState.NORMAL);
                            notifyChange("showConfirmSameDoc");
                            releaseView();
                            EventBus.getDefault().post(
                                    new PendingAction(holder, newDoc));
                        } else {
                            UiUtil.showToast(R.string
                                    .common_database_error);
                        }
                    }
                }));
    }
}
