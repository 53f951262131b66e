/*
 * Drives the chapter editing screen of a book: it builds a ChapterEditModel and a
 * BookChapterEditorPresenter, loads the book's page list into the model, and reacts to toolbar,
 * item and back-press actions. loadData searches the page book, creating a first text page when
 * the list comes back empty, then sets the load state and notifies the view. Item actions either
 * open the book activity for a page, hand add, remove and title edits to a PageActionHelper, or
 * move pages through the page book and reload asynchronously. Pages with an empty path go to the
 * book home config page instead. The toolbar's move item toggles the model between normal and
 * move-page modes.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.ui.PageActionHelper;
import com.melvario.yomemory.common.book.ui.book.home.BookHomeConfigPage;
import com.melvario.yomemory.common.book.ui.book.home.BookHomeEditModel;

import java.util.List;

import org.simple.eventbus.EventBus;
import org.melvario.model.Message2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.UiUtil;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

/**
 * Page for editing the chapters of a book.
 */
public class BookChapterEditorPage extends BookDependentPage<ChapterEditModel, BookChapterEditorPresenter>
        implements Marker2 {
    /**
     * Helper that performs the add, removal-confirm and title-edit actions for this page; it is
     * separate from the BookChapterEditorPresenter built by createMvcView.
     */
    private PageActionHelper<ChapterEditModel, BookChapterEditorPage> presenter =
            new PageActionHelper<>(this);

    @NonNull
    @Override
    public final String getPageName() {
        // Fixed name used as the log tag in the move methods and as the prefix of the request code
        // key in releaseView.
        return "BookChapterEditor";
    }

    @NonNull
    @Override
    public ChapterEditModel createModel(final Uri input) {
        return createPage(input);
    }

    @Override
    public BookChapterEditorPresenter createMvcView() {
        return createRenderer();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is tied to the resumed state: register here, unregister in onPause, so the
        // page gets bus events only while resumed and is never registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        // Clearing first keeps repeated calls from stacking a second copy of the menu.
        toolbar.getMenu().clear();
        toolbar.setTitle(R.string.ui_book_chapter_edit);

        // The labeled block lets a failing getBook skip menu setup, so without a book the toolbar
        // shows only its title and has no move item.
        maybeProcess:
        {
            try {
                getBook();
            } catch (final Exception e) {
                break maybeProcess;
            }
            toolbar.inflateMenu(R.menu.book_struct_edit_menu);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    // The move item is a toggle: in NORMAL mode it enters MOVE_PAGE mode, and in
                    // any other mode it returns to NORMAL.
                    if (R.id.menu_move == item.getItemId()) {
                        if (getModel().getEditMode() == ChapterEditModel.ChapterEditMode.NORMAL) {
                            switchToMoveMode();
                        } else {
                            switchToEditMode();
                        }
                    }
                    return false;
                }
            });
        }
        // Reports the toolbar as handled even when the menu was skipped.
        return true;
    }

    @NonNull
    public ChapterEditModel createPage(final Uri input) {
        return new ChapterEditModel(input);
    }

    public BookChapterEditorPresenter createRenderer() {
        return new BookChapterEditorPresenter(this);
    }

    @Override
    protected boolean handleBackPress() {
        // A non-loadable model finishes with RESULT_CANCELED, a loadable one with RESULT_OK;
        // either way the back press is consumed by returning true.
        if (!getModel().isLoadable()) {
            finishCancel();
        } else {
            scheduleEvent();
        }
        return true;
    }

    @Override
    protected void loadData() {
        try {
            // The cast selects the String overload of search, which is called with null.
            List pages = getBook().getBookConfig().getPageBook().search((String) null);
            // The list's first row is the book's root page, under which pages are added: an empty
            // book gets it first.
            if (pages.isEmpty() && null != getBook().getPageStore().createTextPage("",
                    getBook().getBook().getTitle(), 0)) {
                // Searches again so the model receives the newly created page; if createTextPage
                // returns null, the empty list is kept.
                pages = getBook().getBookConfig().getPageBook().search((String) null);
            }
            getModel().setPages(pages);
            getModel().setStatus(Model.LoadState.NORMAL);
        } catch (final Exception e) {
            // Any exception, including one from getBook, becomes a local load failure instead of
            // propagating, and the model's pages are left as they were.
            getModel().setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        }
        // Runs on both success and failure so the view always sees the new status.
        notifyChange("loadData");
    }

    void openEditPage(@NonNull final BookPage page) {
        // An empty path sends the user to the book home config page instead of opening the page
        // itself.
        if (page.getPath().length == 0) {
            releaseView();
            return;
        }
        @Nullable final FragmentActivity activity = getHostActivity();
        // Without a host activity, nothing is tracked or opened.
        if (activity == null) {
            return;
        }
        YomApp.getApp().getDataStore().trackEventWithParams(activity, "BookChapterEditor.editPage", null);
        BookNavigator.startBookActivity(this, activity, getBook(), page, true, 0);
    }

    /**
     * Shows a popup listing every page type by name and, on a pick, asks the helper to start
     * adding a page of that type under the given key and pid.
     */
    void showMenu(@NonNull final String key, final int pid,
                  final View v) {
        final List<PageType.PageTypeInfo> items =
                getBook().getPageStore().getPageTypes();
        // No page types means no popup is shown.
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        final String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            final PageType.PageTypeInfo info = items.get(i);
            titles[i] = info.getName();
        }
        UiUtil.showPopupMenu(getHostActivity(), v, titles,
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        final String title = item.getTitle().toString();
                        PageType.PageTypeInfo info = null;
                        // Menu items carry only their titles, so the pick is mapped back by the
                        // index of the first equal title; for example, titles [A, B] and a click
                        // on B give items.get(1). If two types share a name, the first one wins.
                        for (int i = 0; i < titles.length; i++) {
                            if (ObjectUtils.equalsStrings(titles[i], title)) {
                                info = items.get(i);
                                break;
                            }
                        }
                        // A title with no match adds nothing.
                        if (info == null) {
                            return false;
                        }

                        presenter.startAddPage(key, pid, info);
                        return false;
                    }
                });
    }

    void editPage(@NonNull final BookPage page) {
        // Hands the page to the helper's removal confirmation.
        presenter.confirmRemovePage(page);
    }

    void viewPage(@NonNull final BookPage page) {
        // Empty-path pages open the book home config page; any other page gets its title edited
        // through the helper.
        if (page.getPath().length == 0) {
            releaseView();
        } else {
            presenter.editPageTitle(page);
        }
    }

    private void releaseView() {
        final ChapterEditModel model = getModel();
        // The edit model is built with false and this book's id, so the config page works on the
        // same book.
        final BookHomeEditModel editModel = new BookHomeEditModel(false, model.getBookId());
        FragmentFactory.startPage(this, getActivity(), new BookHomeConfigPage(), editModel,
                createRequestCode(getPageName() + "editPageRoot",
                        new ActivityResultCallback.AsyncResultCallback() {
                            @Override
                            public void onActivityResult(final int resultCode,
                                                         @Nullable final Intent data) {
                                loadDataAsync("editPageRoot");
                            }
                        }));
    }

    /**
     * Marks the host activity's result as RESULT_OK, then calls jumpToExternalApp; with no host
     * activity, neither happens.
     */
    private void scheduleEvent() {
        @Nullable final Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_OK);
        jumpToExternalApp();
    }

    /**
     * Same as scheduleEvent but with RESULT_CANCELED, used when the model is not loadable.
     */
    private void finishCancel() {
        @Nullable final Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_CANCELED);
        jumpToExternalApp();
    }

    private void switchToEditMode() {
        // Shows the mode message, sets NORMAL mode, then reloads and refreshes status so the list
        // is rebuilt for the new mode.
        UiUtil.showSnackBar(this, Message2.ofResId(R.string.book_struct_InPageEditMode),
                null, null);
        getModel().setEditMode(ChapterEditModel.ChapterEditMode.NORMAL);
        loadDataAsync("changeToEditMode()");
        refreshStatus();
    }

    private void switchToMoveMode() {
        // Mirror of switchToEditMode for MOVE_PAGE mode.
        UiUtil.showSnackBar(this, Message2.ofResId(R.string.book_struct_InPageMoveMode),
                null, null);
        getModel().setEditMode(ChapterEditModel.ChapterEditMode.MOVE_PAGE);
        loadDataAsync("changeToMoveMode()");
        refreshStatus();
    }

    void insertPageBefore(@NonNull final BookPage toInsert,
                          @NonNull final BookPage target) {
        try {
            // The page book reorders toInsert relative to target. Only a true result triggers a
            // reload, and an exception is logged rather than rethrown, so the list stays as it
            // was.
            final boolean success = getBook().getBookConfig().getPageBook()
                    .reorder(toInsert, target);
            if (!success) {
                return;
            }
            loadDataAsync("insertBefore()");
        } catch (final Exception e) {
            LogUtil.error(getPageName(), "insert page failed", e);
        }
    }

    void lowerPageBelong(@NonNull final BookPage parent,
                         @NonNull final BookPage target) {
        try {
            // The page book moves target under parent. A false result leaves the list unreloaded,
            // and an exception is only logged.
            final boolean success = getBook().getBookConfig().getPageBook()
                    .moveToParent(parent, target);
            if (!success) {
                return;
            }
            loadDataAsync("lowerBelong()");
        } catch (final Exception e) {
            LogUtil.error(getPageName(), "lower page failed", e);
        }
    }
}
