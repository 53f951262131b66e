/*
 * Drives the add, remove and retitle actions of a book page. Each action opens a dialog, picker or
 * edit activity and registers an ASYNC result listener through page.createRequestCode, under a key
 * prefixed with the page name. When a result arrives, the listener reads the value from the
 * returned intent and writes to the book's page store. It reloads the page data with loadDataAsync
 * only when that write succeeds. The page is held weakly, so every entry point and every listener
 * first checks that it is still reachable and does nothing if it is not. PageRequest carries the
 * page type, path and order from the start of an add to its listener.
 */
package com.melvario.yomemory.common.book.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.HasBookId;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.storage.BookPageHelper;
import com.melvario.yomemory.common.ui.pick.PickMode;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.common.util.PickHelper;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import org.melvario.model.Message2;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.MimeType;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ThreadMode2;

public class PageActionHelper<M extends PageBase & BookOwner, C extends BookDependentPage<M, ?>> {
    /**
     * A weak reference, so pending dialogs and listeners do not keep the page alive; getPage
     * returns null once the page has been collected.
     */
    private final WeakReference<C> pageRef;

    public PageActionHelper(@NonNull C page) {
        pageRef = new WeakReference<>(page);
    }

    private C getPage() {
        return pageRef.get();
    }

    /**
     * Joins the page name and the key with a dot, so a page named Diary with key Page.remove gives
     * Diary.Page.remove, keeping request keys apart between pages.
     */
    private String pageKey(@NonNull final BookDependentPage page, @NonNull final String key) {
        return page.getPageName() + '.' + key;
    }

    /**
     * add page.
     *
     * @param pathStr     path string
     * @param showOrder   show order
     * @param pageTypeInfo new page type
     */
    public void startAddPage(@NonNull final String pathStr,
                             final int showOrder,
                             @NonNull final PageType.PageTypeInfo pageTypeInfo) {
        final C page = getPage();
        if (null == page) {
            return;
        }
        // The content type picks one of three branches: none makes a plain page through a dialog;
        // a type whose info says not to add picks an existing object; otherwise a new object is
        // created in an edit activity.
        final String tagEntityType = pageTypeInfo.getContentType();
        if (ObjectUtils.isEmpty(tagEntityType)) {
            // plain page
            final PageAddDialog dialog = new PageAddDialog();
            final Bundle args = new Bundle();
            args.putString("page_type", pageTypeInfo.getName());
            args.putString("page_path", pathStr);
            args.putInt("show_order", showOrder);
            dialog.setArguments(args);

            // The same key serves both as the request-code key and as the dialog's fragment tag.
            final String requestKey = pageKey(page, "Page.addPlainPage");
            dialog.setTargetFragment(page,
                    page.createRequestCode(requestKey, new AddPlainPageResultListener(new
                            PageRequest(pageTypeInfo, pathStr, showOrder))));
            dialog.show(page.getFragmentManager(), requestKey);
            return;
        }
        if (!pageTypeInfo.isAdd()) {
            // quote an existing object
            final int requestCode = page.createRequestCode(pageKey(page, "Page.quoteObject"),
                    new QuoteObjectResultListener(new PageRequest(pageTypeInfo, pathStr,
                            showOrder)));
            // Opens a single-selection picker in PICK_ADD mode for the content type; the chosen id
            // comes back to QuoteObjectResultListener as new_value.
            PickHelper.pickByAttribute(pageTypeInfo.getContentType(), MimeType.TimeMimeType.DATE, page, null,
                    null, PickMode.PICK_ADD, PickModel.SelectionMode.SINGLE, requestCode);
            return;
        }

        final int requestCode = page.createRequestCode(pageKey(page, "Page.createObjPage"),
                new CreateObjectResultListener(new PageRequest(pageTypeInfo, pathStr, showOrder)));
        final Uri uri = new UrlBuilder("yomemory", "ui").setPath
                ("tag_attr_edit").addParam("mode", PickMode.NEW.name())
                .addParam("book", ((HasBookId) page.getControllerModel()).getBookId())
                .addParam("type", tagEntityType).toUri();
        // The created object's id comes back to CreateObjectResultListener under new_value.
        final Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(uri);
        page.startActivityForResult(intent, requestCode);
    }

    /**
     * Synchronized on this helper. Only a positive answer reaches the page store, through
     * RemovePageResultListener.
     */
    public synchronized void confirmRemovePage(@NonNull final BookPage pageItem) {
        final C page = getPage();
        if (null == page) {
            return;
        }
        UiUtil.showYesNoDialog(page, Message2.ofResId(R.string.page_remove_confirm_title),
                Message2.ofResIdWithArgs(R.string.page_remove_confirm_desc, pageItem.getTitle()),
                page.createRequestCode(pageKey(page, "Page.remove"),
                        new RemovePageResultListener(pageItem)));
    }

    public void editPageTitle(@NonNull final BookPage pageItem) {
        final C page = getPage();
        if (null == page) {
            return;
        }
        // An empty path marks the root page, whose title is never edited; the request is only
        // logged.
        if (pageItem.getPath().length == 0) {
            LogUtil.warn(page.getPageName(), "cannot edit root page title", null);
            return;
        }
        // The arguments are the dialog title, the current title to prefill, the input hint and the
        // hint shown when the input is empty, each built around the page-title attribute name.
        UiUtil.showTextInputDialog(page, page.getString(R.string.page_EditTitle_PageTitle),
                pageItem.getTitle(),
                page.getString(R.string.tag_attr_input_hint,
                        page.getString(R.string.page_attribute_title)),
                page.getString(R.string.tag_attr_empty_hint,
                        page.getString(R.string.page_attribute_title)),
                page.createRequestCode(pageKey(page, "Page.editTitle"),
                        new EditTitleResultListener(pageItem)));
    }

    /**
     * Holds the arguments of one add request until its result arrives; it is Serializable, so it
     * can be stored along with the listener.
     */
    public static class PageRequest implements Serializable {
        @NonNull
        final PageType.PageTypeInfo pageType;
        @NonNull
        final String path;
        final int order;

        public PageRequest(@NonNull PageType.PageTypeInfo pageType,
                           @NonNull String path,
                           int order) {
            this.pageType = pageType;
            this.path = path;
            this.order = order;
        }
    }

    /**
     * Drops cancelled results, results with no intent and results for a collected page, then
     * passes the live page to handleResult; the subclasses only handle a confirmed result.
     */
    private abstract class BasePageResultListener implements ActivityResultCallback {
        @NonNull
        final PageRequest request;

        BasePageResultListener(@NonNull PageRequest request) {
            this.request = request;
        }

        @NonNull
        @Override
        public ThreadMode2 getThreadMode() {
            return ThreadMode2.ASYNC;
        }

        @Override
        public void onActivityResult(int resultCode, @Nullable Intent data) {
            if (Activity.RESULT_OK != resultCode || null == data) {
                return;
            }
            final C page = getPage();
            if (null == page) {
                return;
            }
            handleResult(page, data);
        }

        abstract void handleResult(@NonNull final C page, @NonNull final Intent data);
    }

    private class CreateObjectResultListener extends BasePageResultListener {
        CreateObjectResultListener(@NonNull PageRequest request) {
            super(request);
        }

        @Override
        void handleResult(@NonNull final C page, @NonNull final Intent data) {
            // The new object's id becomes the page's content reference; the title argument stays
            // null.
            final String newId = data.getStringExtra("new_value");
            final BookAccessor bookAccessor;
            try {
                bookAccessor = page.getBook();
            } catch (BookException e) {
                LogUtil.error(page.getPageName(), "open book context failed", e);
                return;
            }
            // The list is loaded again only when createPage returns a non-null result.
            if (null != bookAccessor.getPageStore().createPage(
                    request.pageType.getName(), null, request.path, request.order, newId)) {
                page.loadDataAsync("onCreatePageSuccess");
            }
        }
    }

    /**
     * @see #startAddPage(String, int, PageType.PageTypeInfo)
     */
    private class AddPlainPageResultListener extends BasePageResultListener {
        AddPlainPageResultListener(@NonNull PageRequest request) {
            super(request);
        }

        @Override
        void handleResult(@NonNull final C page, @NonNull final Intent data) {
            final String pageTitle = data.getStringExtra("page_title");
            // An empty title creates no page; a snackbar asks for the title instead.
            if (ObjectUtils.isEmpty(pageTitle)) {
                UiUtil.showSnackBar(page, Message2.ofResIdWithArgs(R.string.tag_attr_empty_hint,
                        page.getString(R.string.page_attribute_title)), null, null);
                return;
            }
            final String pageTypeName = request.pageType.getName();
            final String pathStr = request.path;
            final int order = request.order;
            final BookAccessor bookAccessor = page.getBook();
            // The content id stays null here, so the page has only its title and type.
            if (null != bookAccessor.getPageStore().createPage(
                    pageTypeName, pageTitle, pathStr, order, null)) {
                page.loadDataAsync("onAddPlainPageSuccess");
            }
        }
    }

    /**
     * @see #startAddPage(String, int, PageType.PageTypeInfo)
     */
    private class QuoteObjectResultListener extends BasePageResultListener {
        QuoteObjectResultListener(@NonNull PageRequest request) {
            super(request);
        }

        @Override
        void handleResult(@NonNull final C page, @NonNull final Intent data) {
            final String objEntityId = data.getStringExtra("new_value");
            // No selection means no page.
            if (ObjectUtils.isEmpty(objEntityId)) {
                return;
            }
            try {
                final BookAccessor bookAccessor = page.getBook();
                // Links the picked object by its id in the same way a newly created one is linked.
                if (null != bookAccessor.getPageStore().createPage(request
                        .pageType.getName(), null, request.path, request.order, objEntityId)) {
                    page.loadDataAsync("onQuoteObjectSuccess");
                }
            } catch (BookException e) {
                LogUtil.error(page.getPageName(), "quote object failed: open book context failed", e);
            }
        }
    }

    /**
     * Edit title listener.
     *
     * @see #editPageTitle(BookPage)
     */
    private class EditTitleResultListener implements ActivityResultCallback {
        @NonNull
        private final BookPage pageItem;

        private EditTitleResultListener(@NonNull final BookPage pageItem) {
            this.pageItem = pageItem;
        }

        @Override
        @NonNull
        public ThreadMode2 getThreadMode() {
            return ThreadMode2.ASYNC;
        }

        @Override
        public void onActivityResult(final int resultCode, @Nullable final Intent data) {
            if (Activity.RESULT_OK != resultCode || null == data) {
                return;
            }
            final BookDependentPage page = getPage();
            if (null == page) {
                return;
            }
            final String newTitle = data.getStringExtra("new_value");
            // An empty title leaves the page unchanged; the dialog's empty hint is expected to
            // have covered this case.
            if (ObjectUtils.isEmpty(newTitle)) {
                return;
            }
            try {
                final BookAccessor book = page.getBook();
                // The page list is loaded again only when BookPageHelper.update reports success.
                if (new BookPageHelper().update(book, pageItem, newTitle)) {
                    page.loadDataAsync("onEditPageTitleSuccess");
                }
            } catch (BookException e) {
                LogUtil.error(page.getPageName(), "update page record for title failed", e);
            }
        }
    }

    /**
     * {@link #confirmRemovePage(BookPage)}
     */
    private class RemovePageResultListener implements ActivityResultCallback {
        @NonNull
        private final BookPage pageItem;

        private RemovePageResultListener(@NonNull final BookPage pageItem) {
            this.pageItem = pageItem;
        }

        @NonNull
        @Override
        public ThreadMode2 getThreadMode() {
            return ThreadMode2.ASYNC;
        }

        @Override
        public void onActivityResult(final int resultCode, @Nullable final Intent data) {
            // Only the result code matters for a yes/no dialog, so a null intent is accepted here,
            // unlike in the other listeners.
            if (Activity.RESULT_OK != resultCode) {
                return;
            }
            final BookDependentPage page = getPage();
            if (null == page) {
                return;
            }
            final BookAccessor bookAccessor;
            try {
                bookAccessor = page.getBook();
            } catch (BookException e) {
                LogUtil.error(page.getPageName(), "remove page record failed", e);
                return;
            }
            // The title is read once and used in both the success and the failure message.
            final String pageTitle = pageItem.getTitle();
            //noinspection unchecked
            final Exception error = ((PageType) bookAccessor.getPageStore()).validatePage
                    (pageItem);
            // A null error from validatePage counts as success; otherwise the error message is
            // shown with the title and the list is not loaded again.
            if (null == error) {
                UiUtil.showSnackBar(page, Message2.ofResIdWithArgs(R.string.page_remove_success,
                        pageTitle), null, null);
                page.loadDataAsync("onRemovePageSuccess");
            } else {
                UiUtil.showSnackBar(page, Message2.ofResIdWithArgs(R.string.page_remove_failed,
                        pageTitle, error.getMessage()), null, null);
            }
        }
    }
}
