/*
 * Starts the screens and dialogs for books: first-time page animations, install-file handling, the
 * pages viewer, the editor, local and remote info pages, and objects reached through tags. Screens
 * are reached through UrlBuilder URIs built from "yomemory", "ui" and a path, handed to
 * FragmentFactory or startActivity. Open decisions use the state reported by BookInstallManager. A
 * book that isn't installed or is still pending leads to a dialog when a controller is given, or a
 * snackbar when it isn't, and both offer to open the remote book page. Animation playback is gated
 * by a per-book, per-page first-show setting that is cleared before playing.
 */
package com.melvario.yomemory.common.book.storage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.app.ResolvedUrl.BookResolvedUrl;
import com.melvario.yomemory.common.app.ResolvedUrl.BookResolvedUrl.BookUrlDefault;
import com.melvario.yomemory.common.app.ResolvedUrl.BookResolvedUrl.BookUrlOpened;
import com.melvario.yomemory.common.app.ResolvedUrl.BookResolvedUrl.BookUrlWithState;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.document2.DocumentCodec;
import com.melvario.yomemory.common.book.exception.BookObjectException;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.common.book.ui.book.BookItem;
import com.melvario.yomemory.common.book.ui.book.BookStatusType;
import com.melvario.yomemory.common.book.ui.book.info.BookInfoArgs;
import com.melvario.yomemory.common.book.ui.book.info.BookRemotePage;
import com.melvario.yomemory.common.book.ui.book.info.UpdatePolicy;
import com.melvario.yomemory.common.book.ui.chapter.BookPagesViewActivity;
import com.melvario.yomemory.common.config.ConfigKeys;
import com.melvario.yomemory.common.addon.AddonInfo;
import com.melvario.yomemory.common.ui.animation.AnimationActivity;
import com.melvario.yomemory.common.ui.animation.AnimationEffect;
import com.melvario.yomemory.common.ui.animation.AnimationItem;
import com.melvario.yomemory.common.ui.animation.AnimationModel;
import com.melvario.yomemory.common.ui.animation.AnimationPage;
import com.melvario.yomemory.common.ui.animation.PageContents;
import com.melvario.yomemory.common.util.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.melvario.cache.FileUtils;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class BookNavigator {

    /**
     * Shadow backgrounds for plain and selected states; they are public and not final, so an
     * assignment anywhere changes them for every user of this class.
     */
    public static DrawableDescriptor shadowDrawable = DrawableDescriptor.fromResource(
        R.drawable.bg_rect_shadow);
    public static DrawableDescriptor shadowSelectedDrawable = DrawableDescriptor.fromResource(
        R.drawable.bg_rect_shadow_selected);

    /**
     * Acts only on pages whose show types include ANIMATION; other pages return false without
     * reading settings.
     */
    public static boolean tryPlayPageAnimation(@NonNull final Activity activity,
        final BookAccessor book,
        @NonNull final BookPage page) {
        if (page.getShowTypes().contains(BookPage.PageShowType.ANIMATION)) {
            final SettingsStore.Pref<Boolean> isFirstTimePlay = ConfigKeys.pageFirstShow(page);
            // The first-show flag is stored in the settings for this book's sequence under a key
            // derived from the page.
            final boolean firstTimePlay = SettingsStore
                .getBookSettings(book.getBook().getSequence()).get(isFirstTimePlay);
            if (firstTimePlay) {
                // The flag is cleared before playback, so an animation that throws is not tried
                // again on the next visit.
                SettingsStore.getBookSettings(book.getBook().getSequence())
                    .set(isFirstTimePlay, false);
                try {
                    playPageAnimation(activity, book, page);
                } catch (final Throwable ignore) {
                    LogUtil.error("BOOK", "show page animation failed", ignore);
                }
            }
            return firstTimePlay;
        }

        return false;
    }

    public static void playPageAnimation(@NonNull final Activity activity,
        @NonNull final BookAccessor bookAccessor, @NonNull final BookPage page) {
        // The page is cast to MutableObjectHolder to query the page store; when no document is
        // found nothing is shown.
        final DocumentBook document = bookAccessor.getPageStore()
            .findPageFor((MutableObject.MutableObjectHolder) page);
        if (document == null) {
            return;
        }

        // Photos are loaded for the document before showPageAnimation decodes the page.
        BookDocumentUtil.loadPhotos(bookAccessor, document);

        showPageAnimation(activity, bookAccessor, page);
    }

    private static void showPageAnimation(@NonNull final Activity activity,
        @NonNull final BookAccessor bookAccessor, @NonNull final BookPage page) {
        final List<PageContents> contentsList;
        // A BookObjectException or a null result from decoding ends quietly, with no activity
        // started.
        try {
            final DocumentCodec.DocumentDecoder decoder = new DocumentCodec.DocumentDecoder(bookAccessor);
            contentsList = decoder.decodeAll(activity, page);
        } catch (final BookObjectException e) {
            return;
        }
        if (contentsList == null) {
            return;
        }

        final List<AnimationItem> items = new ArrayList<>();
        final AnimationEffect entering = new AnimationEffect(3000, "FADE_IN");
        final AnimationEffect leaving = new AnimationEffect(1000, "FADE_OUT");

        // Every decoded content shares the same entering effect (3000, FADE_IN) and leaving effect
        // (1000, FADE_OUT) instances with a last argument of 0; an empty list still starts the
        // activity with no items.
        for (final PageContents key : contentsList) {
            items.add(new AnimationItem(key, entering, leaving, 0));
        }

        startAnimationActivity(activity, items);
    }

    /**
     * The items are wrapped in a model, turned into a Bundle by the page and carried as query
     * parameters on the page_animation URI for an explicit AnimationActivity intent.
     */
    public static void startAnimationActivity(@NonNull final Activity activity,
        @NonNull final List<AnimationItem> items) {
        final AnimationModel model = new AnimationModel();
        model.setItems(items);

        final AnimationPage page = new AnimationPage();
        final Bundle params = page.createModelArguments(page, model);

        final Uri uri = new UrlBuilder("yomemory", "ui")
            .setPath("page_animation").addParams(params).toUri();
        activity.startActivity(
            new Intent(Intent.ACTION_VIEW, uri, activity, AnimationActivity.class));
        // overridePendingTransition has to follow startActivity immediately for the fade to apply
        // to this launch.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static boolean openBookInstallUri(@Nullable final Fragment fragment,
        @NonNull final Activity activity, @NonNull final Uri uri, final int requestCode) {
        // The URI path is turned into a local file path in one of three ways before the file is
        // checked.
        String path = uri.getPath();
        if (path.startsWith("file:///")) {
            path = path.substring("file:///".length() - 1);
        } else if (!path.startsWith("/") || "content".equals(uri.getScheme())) {
            // Relative paths and content URIs are resolved through FileUtils.getFilePathFromUri;
            // any exception there returns false.
            try {
                path = FileUtils.getFilePathFromUri(activity, uri);
            } catch (final Exception ignore) {
                return false;
            }
        }
        if (ObjectUtils.isEmpty(path)) {
            return false;
        }
        final File file = new File(path);
        // Only an existing, non-empty regular file is passed as the "install" extra to the
        // book_list page with ACTION_EDIT; anything else returns false.
        if (file.exists() && file.isFile() && file.length() > 0) {
            final Bundle bundle = new Bundle();
            bundle.putString("install", path);
            FragmentFactory.startPageIntent(fragment, activity, "book_list", bundle,
                Intent.ACTION_EDIT, requestCode);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        }
        return false;
    }

    public static void openBookPages(@Nullable final Fragment fragment,
        @NonNull final FragmentActivity activity, @NonNull final long bookId) {
        // Uses request code 0.
        openBookPagesView(fragment, activity, bookId, 0);
    }

    /**
     * The book id travels as the "book" parameter of the "book" URI, which an explicit intent
     * delivers to BookPagesViewActivity.
     */
    public static void openBookPagesView(@Nullable final Fragment fragment,
        @NonNull final FragmentActivity activity, @NonNull final long bookId, final int requestCode) {
        final Uri uri = new UrlBuilder("yomemory", "ui")
            .setPath("book")
            .addParam("book", String.valueOf(bookId)).toUri();
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri, activity,
            BookPagesViewActivity.class);
        intent.setData(uri);
        FragmentFactory.startIntent(fragment, activity, intent, requestCode);
    }

    /**
     * The intent names no component, so which screen handles the book_edit URI depends on
     * intent-filter resolution; request code 0 is used.
     */
    public static void openBookEdit(@Nullable final Fragment fragment,
        @NonNull final FragmentActivity activity, @NonNull final long bookId) {
        final Uri uri = new UrlBuilder("yomemory", "ui")
            .setPath("book_edit")
            .addParam("book", String.valueOf(bookId)).toUri();
        final Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(uri);
        FragmentFactory.startIntent(fragment, activity, intent, 0);
    }

    public static boolean openBook(@Nullable final YomController yomController,
        @NonNull final FragmentActivity activity, final long bookId, final boolean edit) {
        final BookInstallManager bookMng = BookInstallManager.getInstance();
        // A book with no row, or a row with no state, gets the not-installed dialog and returns
        // false.
        final Book row = bookMng.findBookById(bookId);
        final BookItem state = row == null ? null : bookMng.getState(row);

        if (state == null) {
            showBookInstallDialog(yomController, activity,
                Message2.ofResId(R.string.book_open_not_install_title),
                Message2.ofResId(R.string.book_open_not_install_message),
                "open_not_install", bookId);

            return false;
        }
        // Only NORMAL books are opened, in the editor when edit is set and in the pages view
        // otherwise.
        if (BookStatusType.NORMAL == state.getType()) {
            if (edit) {
                openBookEdit(yomController, activity, bookId);
            } else {
                openBookPages(yomController, activity, bookId);
            }

            return true;
        }
        final Message2 message;
        // INSTALL shows the wait-for-install message and every other status the wait-for-download
        // message; this path returns true although nothing is opened.
        if (BookStatusType.INSTALL == state.getType()) {
            message = Message2.ofResId(R.string.book_open_wait_install);
        } else {
            message = Message2.ofResId(R.string.book_open_wait_download);
        }
        showBookInstallDialog(yomController, activity,
            Message2.ofResId(R.string.book_open_wait), message,
            "book_installing", bookId);
        return true;
    }

    public static void confirmBookRemoval(@NonNull final Book row,
        @NonNull final YomController yomController, final int requestCode) {
        // Only asks for confirmation, showing the book's display title and its edit version's
        // display name; the answer arrives through requestCode and nothing is removed here.
        UiUtil.showYesNoDialog(yomController, Message2.ofResId(R.string.book_remove_confirm_title),
            Message2
                .ofResIdWithArgs(R.string.book_remove_confirm_message,
                    row.getDisplayTitle(yomController.getContext()),
                    AddonInfo.displayName(row.getEditVersion())),
            requestCode);
    }

    public static void openLocalBook(@NonNull final Book book,
        @NonNull final YomController yomController, final int requestCode) {
        final Bundle args = new Bundle();
        // The book sequence goes in as "book" with CHECK_UPDATE set, and book_local is started
        // with ACTION_EDIT.
        args.putLong("book", book.getSequence());
        args.putBoolean("CHECK_UPDATE", true);
        FragmentFactory
            .startPageIntent(yomController, yomController.getActivity(), "book_local",
                args, Intent.ACTION_EDIT, requestCode);
    }

    public static void openRemoteBook(@Nullable final YomController yomController,
        @NonNull final FragmentActivity activity, @NonNull final long bookId,
        final int requestCode) {
        // The remote page receives the book id with UpdatePolicy.UPDATE.
        FragmentFactory.startPage(yomController, activity, new BookRemotePage(),
            new BookInfoArgs(false, bookId, UpdatePolicy.UPDATE), requestCode);
    }

    public static boolean openBookFromOpenResult(@Nullable final YomController yomController,
        @NonNull final FragmentActivity activity, @NonNull final BookResolvedUrl action,
        final int requestCode, final boolean another_instance) {
        // The action's runtime class is tested in this order, so an object matching more than one
        // class takes the first branch; only an unmatched subtype returns false.
        if (BookUrlOpened.class.isInstance(action)) {
            final BookUrlOpened bookOpened = (BookUrlOpened) action;
            // An opened book is routed through openBookByTag with book2 as the accessor and book
            // as the link.
            openBookByTag(yomController, activity, bookOpened.book2, bookOpened.book, requestCode,
                another_instance);
            return true;
        } else if (BookUrlWithState.class.isInstance(action)) {
            final BookUrlWithState bookWithState = (BookUrlWithState) action;

            final Message2 message;
            // Pending books get the same wait dialog as in openBook, keyed by the book id from the
            // action.
            if (BookStatusType.INSTALL == bookWithState.bookState) {
                message = Message2.ofResId(R.string.book_open_wait_install);
            } else {
                message = Message2.ofResId(R.string.book_open_wait_download);
            }
            showBookInstallDialog(yomController, activity,
                Message2.ofResId(R.string.book_open_wait), message,
                "book_installing", bookWithState.book.getBookId());
            return true;
        } else if (BookUrlDefault.class.isInstance(action)) {
            final BookUrlDefault bookDefault = (BookUrlDefault) action;

            showBookInstallDialog(yomController, activity,
                Message2.ofResId(R.string.book_open_not_install_title),
                Message2.ofResId(R.string.book_open_not_install_message),
                "open_not_install", bookDefault.book.getBookId());
            return true;
        }

        return false;
    }

    private static void showBookInstallDialog(@Nullable final YomController yomController,
        @NonNull final FragmentActivity activity, @NonNull final Message2 title,
        @NonNull final Message2 message, @NonNull final String action, final long bookId) {
        // With a controller, a yes/no dialog offers "show detail" or cancel, and its request code
        // is registered under the controller name, a dot and the action name.
        if (yomController != null) {
            UiUtil.showYesNoDialogWithButtons(yomController, activity, title, message,
                Message2.ofResId(R.string.book_open_not_install_show_detail),
                Message2.ofResId(R.string.cancel), yomController
                    .createRequestCode(yomController.getName() + "." + action,
                        new ActivityResultCallback.MainThreadResultCallback() {
                            @Override
                            public void onActivityResult(final int resultCode,
                                final @Nullable Intent data) {
                                // Only RESULT_OK opens the remote book page; cancel or any other
                                // result does nothing.
                                if (Activity.RESULT_OK != resultCode) {
                                    return;
                                }

                                openRemoteBook(yomController, activity, bookId, 0);

                            }
                        }));
        } else {
            // Without a controller, a snackbar shows only the message, the title is unused, and
            // its action opens the remote page with no controller.
            UiUtil.showSnackBar(activity, message,
                Message2.ofResId(R.string.book_open_not_install_show_detail),
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        openRemoteBook(null, activity, bookId, 0);
                    }
                });
        }
    }

    public static boolean startBookActivity(@Nullable final Fragment fragment,
        @NonNull final Activity activity, @NonNull final BookAccessor bookAccessor,
        @NonNull final MutableObject.MutableObjectHolder object, final boolean another_instance,
        final int requestCode) {
        // The fragment's activity takes precedence over the activity argument when a fragment is
        // given.
        final Activity hostActivity = fragment == null ? activity : fragment.getActivity();
        // A dead host counts as handled and returns true without starting anything.
        if (!UiUtil.isActivityAlive(hostActivity)) {
            return true;
        }
        // The owner's settings decide which intent opens the object; a null intent returns false
        // so callers can fall back.
        final Intent intent = bookAccessor.getStore().getOwner().getSettings()
            .resolveIntent(bookAccessor, hostActivity, object, another_instance);
        if (intent == null) {
            return false;
        }
        FragmentFactory.startIntent(fragment, hostActivity, intent, requestCode);
        return true;
    }

    public static boolean openBookByTag(@Nullable final Fragment fragment,
        @NonNull final Activity activity, @NonNull final BookAccessor accessor,
        @NonNull final BookItemDescriptor link, final int requestCode,
        final boolean another_instance) {
        final MutableObject.MutableObjectHolder tag = accessor.getBookConfig().find(link);
        // A link the book cannot resolve gives a dialog when the activity is a FragmentActivity
        // and a toast otherwise, then returns false.
        if (tag == null) {
            if (FragmentActivity.class.isInstance(activity)) {
                UiUtil.showYesNoDialog(null, (FragmentActivity) activity,
                    Message2.ofResId(R.string.tag_missing_title),
                    Message2.ofResId(R.string.tag_missing_msg));
            } else {
                UiUtil.showToast(R.string.tag_missing_msg, new Object[0]);
            }
            return false;
        }
        return startBookActivity(fragment, activity, accessor, tag, another_instance, requestCode);
    }
}
