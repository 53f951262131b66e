/*
 * Turns page keys, bundles and URIs into page controllers, intents and activity starts. The page
 * key is looked up in the layout of the book type that the "book" id in the arguments selects, and
 * that lookup yields the entry's fragment or activity class. The controller factories build a
 * model from a URI, then attach that model's arguments to a fresh controller. handleUri sorts a
 * resolved URL by its kind and sends it to a page, a book, an install file or an outside view
 * intent. FragmentRequest carries a page key, its params and the other-page flag across a Parcel.
 */
package com.melvario.yomemory.common.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.home.MainActivity;

import java.util.Map;

import org.melvario.model.TypedItem;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.StatefulModel;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;

/**
 * create / open a page.
 */
public class FragmentFactory {
    /**
     * Private instance behind a private constructor; every entry point is static, so no object
     * state is shared between calls.
     */
    private static final FragmentFactory INSTANCE = new FragmentFactory();

    private FragmentFactory() {

    }

    public static void startPage(@Nullable FragmentController fromPage, @NonNull Activity activity,
                                 @NonNull FragmentController toPage, @NonNull StatefulModel model,
                                 int requestCode) {

        // With no source page the activity is passed as the argument context; otherwise the target
        // controller itself is passed.
        final Object contextToCreateArg = (fromPage == null ? activity : toPage);
        Bundle bundle = toPage.createModelArguments(contextToCreateArg, model);

        // Every page started here runs inside BasicActivity, which gets the controller class name
        // under "page" plus the model arguments as extras.
        Intent intent = new Intent(activity, BasicActivity.class);
        intent.putExtra("page", toPage.getClass().getName());
        intent.putExtras(bundle);

        // A request code of 0 means a plain start; any other value asks for a result. The fragment
        // is used when one is given, so the result comes back to it rather than only to the
        // activity.
        if (requestCode == 0) {
            if (null == fromPage) {
                activity.startActivity(intent);
            } else {
                fromPage.startActivity(intent);
            }
        } else {
            if (null == fromPage) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                fromPage.startActivityForResult(intent, requestCode);
            }
        }
    }

    @Nullable
    public static FragmentController createController(@Nullable Object includeOneInArg
        , @NonNull FragmentRequest request) {

        return createControllerFromBundle(includeOneInArg, request.page, request.params);
    }

    public static Uri buildUri(@NonNull FragmentRequest request) {

        return buildUriFromBundle(request.page, request.params, request.showInOtherPage);
    }

    /**
     * Each bundle entry becomes a URL parameter on a "yomemory"/"ui" URL whose path is the page
     * key. For example, page "lab" with {book=5} and showInOtherPage true gives the parameters
     * book=5 and inner_show_in_other_page=1. A null bundle adds only the flag, if it is set.
     */
    public static Uri buildUriFromBundle(@NonNull String page, Bundle bundle, boolean showInOtherPage) {
        UrlBuilder builder = new UrlBuilder("yomemory", "ui")
                .setPath(page);

        if (null != bundle) {
            for (String key : bundle.keySet()) {
                builder.addParam(key, bundle.get(key));
            }
        }

        if (showInOtherPage) {
            builder.addParam("inner_show_in_other_page", "1");
        }

        return builder.toUri();
    }

    /**
     * Same as buildUriFromBundle, but the parameters come from a map.
     */
    public static Uri buildUriFromMap(@NonNull String page, Map<String, Object> map, boolean showInOtherPage) {
        UrlBuilder builder = new UrlBuilder("yomemory", "ui")
                .setPath(page);

        if (null != map) {
            for (String key : map.keySet()) {
                builder.addParam(key, map.get(key));
            }
        }

        if (showInOtherPage) {
            builder.addParam("inner_show_in_other_page", "1");
        }

        return builder.toUri();
    }

    public static FragmentController createControllerFromMap(@Nullable Object includeOneInArg
        , @NonNull String page, Map<String, Object> map) {
        // The "book" entry picks the book type whose layout resolves the page. A missing or
        // non-numeric value falls back to TypedItem.DEFAULT_ID.
        long bookId = null == map ? TypedItem.DEFAULT_ID
            : ObjectUtils.toLong(map.get("book"), TypedItem.DEFAULT_ID);

        // This controller is used only to build the model. The controller returned is a second
        // instance made by createControllerForPage.
        FragmentController controller = findController(bookId, page);
        if (controller == null) {
            return null;
        }

        StatefulModel model;
        // The model URI always carries the other-page flag, because the page here is built as an
        // embedded controller.
        model = controller.createModel(buildUriFromMap(page, map, true));

        return createControllerForPage(includeOneInArg, page, model);
    }

    public static FragmentController createControllerFromBundle(@Nullable Object includeOneInArg
        , @NonNull String page, Bundle bundle) {
        long bookId = null == bundle ? TypedItem.DEFAULT_ID
            : bundle.getLong("book", TypedItem.DEFAULT_ID);

        FragmentController controller = findController(bookId, page);
        if (controller == null) {
            return null;
        }

        StatefulModel model;
        model = controller.createModel(buildUriFromBundle(page, bundle, true));

        return createControllerForPage(includeOneInArg, page, model);
    }

    public static FragmentController createControllerForPage(@Nullable Object includeOneInArg
        , @NonNull String page, @NonNull StatefulModel model) {

        // The book id is read again, this time from the model, and only when the model is a
        // BookOwner. A model that is not a BookOwner resolves against the default book type, even
        // if the source map or bundle named another book.
        long bookId = BookOwner.class.isInstance(model) ? ((BookOwner) model).getBookId() : TypedItem.DEFAULT_ID;
        FragmentController controller = findController(bookId, page);
        if (controller == null) {
            return null;
        }

        // With no host object given, the controller itself is passed to createModelArguments.
        Bundle bundle = controller.createModelArguments(null == includeOneInArg ? controller : includeOneInArg, model);
        controller.setArguments(bundle);
        return controller;
    }

    /**
     * Unlike createControllerFromBundle, no model is built: the bundle becomes the controller's
     * arguments as it stands.
     */
    public static FragmentController newController(@NonNull String page, Bundle bundle) {
        long bookId = null == bundle ? TypedItem.DEFAULT_ID
            : bundle.getLong("book", TypedItem.DEFAULT_ID);
        FragmentController controller = findController(bookId, page);
        if (controller == null) {
            return null;
        }
        controller.setArguments(bundle);
        return controller;
    }

    public static void startMainActivity(@NonNull Context context, @Nullable Bundle bundle) {
        Intent intent = new Intent(context, MainActivity.class);
        if (null != bundle) {
            intent.putExtras(bundle);
        }
        // Starting an activity from a non-Activity context such as a service or the application
        // needs FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * start a page from a Fragment.
     */
    public static void startPageFromFragment(@NonNull Fragment fragment, @NonNull String page
        , @Nullable Bundle param) {
        startPageWithAction(fragment, page, param, Intent.ACTION_VIEW, 0);
    }

    /**
     * start a page from a Fragment.
     */
    public static void startPageWithAction(@NonNull Fragment fragment, @NonNull String page
        , @Nullable Bundle param, @Nullable String action, int requestCode) {
        startPageIntent(fragment, fragment.getActivity(), page, param, action, requestCode);
    }

    /**
     * start a page.
     */
    public static void startPageIntent(@Nullable Fragment fromFragment, @NonNull Activity fromActivity
        , @NonNull String pageKey, @Nullable Bundle bundle
        , @Nullable String action, int requestCode) {

        // The book id chooses which book type's layout must declare the page key. A missing "book"
        // entry falls back to TypedItem.DEFAULT_ID.
        long bookId = (null == bundle ? TypedItem.DEFAULT_ID 
            : bundle.getLong("book"
                    , TypedItem.DEFAULT_ID));

        BookType bookType = BookFactory.getBookFactory(bookId);

        ModuleEntry entry = null == bookType ? null : bookType.getLayout().findAction(pageKey);
        // An unknown book type or an undeclared page key ends the call without starting anything
        // and without reporting an error.
        if (entry == null) {
            return;
        }
        Uri uri = new UrlBuilder("yomemory", "ui")
                .setPath(pageKey)
                .addParams(bundle)
                .toUri();
        // The page key and bundle travel in the intent's data URI, not as extras, and the target
        // activity class comes from the layout entry.
        Intent intent = new Intent(action, uri, fromActivity, entry.getActivityClass());
        startIntent(fromFragment, fromActivity, intent, requestCode);
    }

    /**
     * Sends the intent through the fragment when there is one, so onActivityResult reaches it. A
     * request code of 0 means no result is expected.
     */
    public static void startIntent(@Nullable Fragment fromFragment, @NonNull Activity fromActivity
        , @NonNull Intent intent, int requestCode) {
        if (null != fromFragment) {
            if (requestCode == 0) {
                fromFragment.startActivity(intent);
            } else {
                fromFragment.startActivityForResult(intent, requestCode);
            }
        } else {
            if (requestCode == 0) {
                fromActivity.startActivity(intent);
            } else {
                fromActivity.startActivityForResult(intent, requestCode);
            }
        }
    }

    public static boolean handleUri(@Nullable YomController sufContext, @NonNull FragmentActivity context
        , @NonNull Uri uri, boolean showInOtherPage, int requestCode) {
        // The URL kinds are tested in a fixed order; an ErrorUrl shows its message as a toast and
        // reports the URI as not handled.
        ResolvedUrl url = ResolvedUrl.resolve(sufContext, uri, showInOtherPage);
        if (url instanceof ResolvedUrl.ErrorUrl) {
            UiUtil.showToast(((ResolvedUrl.ErrorUrl) url).errorMessage);
            return false;
        }

        if (url instanceof ResolvedUrl.FileUrl) {
            ResolvedUrl.FileUrl fileUrl = (ResolvedUrl.FileUrl) url;
            // Only paths ending in a dot plus the book file suffix are handled. The original uri,
            // not fileUrl.uri, is then passed to the install flow.
            if (!(fileUrl.uri.getPath().endsWith("." + BookFileType.BOOK.getSuffix()))) {
                return false;
            }
            return BookNavigator.openBookInstallUri(sufContext, context, uri, requestCode);
        }

        if (url instanceof ResolvedUrl.RedirectUrl) {
            ResolvedUrl.RedirectUrl redirectUrl = (ResolvedUrl.RedirectUrl) url;
            // Outside targets open as a separate ACTION_VIEW intent, which cannot be embedded, so
            // a redirect is refused when the caller wants the page shown inside another page.
            if (showInOtherPage) {
                return false;
            }
            final Uri targetUri = redirectUrl.targetUri;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(targetUri);
            if (requestCode == 0) {
                context.startActivity(intent);
            } else {
                context.startActivityForResult(intent, requestCode);
            }

            return true;
        }

        if (url instanceof ResolvedUrl.PageUrl) {
            ResolvedUrl.PageUrl pageUrl = (ResolvedUrl.PageUrl) url;
            startPageIntent(sufContext, context, pageUrl.pageAction, pageUrl.params, Intent.ACTION_VIEW, requestCode);
            return true;
        }

        if (url instanceof ResolvedUrl.BookIdUrl) {
            ResolvedUrl.BookIdUrl idUrl = (ResolvedUrl.BookIdUrl) url;
            return BookNavigator.openBook(sufContext, context, idUrl.bookId, showInOtherPage);
        }

        if (url instanceof ResolvedUrl.BookResolvedUrl) {

            ResolvedUrl.BookResolvedUrl bookUrl = (ResolvedUrl.BookResolvedUrl) url;
            return BookNavigator.openBookFromOpenResult(sufContext, context, bookUrl, requestCode, showInOtherPage);
        }

        // Any URL kind not listed above is reported as not handled.
        return false;
    }

    public static boolean handleUriDefault(@Nullable YomController sufContext, @NonNull FragmentActivity context
        , @NonNull Uri uri) {
        return handleUri(sufContext, context, uri, false, 0);
    }

    @Nullable
    private static FragmentController findController(long bookId, @NonNull String pageKey) {
        BookType bookType = BookFactory.getBookFactory(bookId);
        ModuleEntry entry = null == bookType ? null : bookType.getLayout().findAction(pageKey);
        if (entry == null) {
            return null;
        }

        try {
            // The fragment class is created by reflection with its no-argument constructor; any
            // failure, such as a missing public constructor or a wrong type, gives null.
            return (FragmentController) entry.getFragmentClass().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parcelable request for a page: its type, page key, optional params and the flag for showing
     * it inside another page.
     */
    public static class FragmentRequest implements Parcelable {
        @NonNull
        private final String type;
        @NonNull
        private final String page;
        @Nullable
        private final Bundle params;
        private final boolean showInOtherPage;

        public FragmentRequest(@NonNull String type, @NonNull String page, @Nullable Bundle params, boolean showInOtherPage) {
            this.type = type;
            this.page = page;
            this.params = params;
            this.showInOtherPage = showInOtherPage;
        }

        protected FragmentRequest(Parcel in) {
            type = in.readString();
            page = in.readString();
            // The class's own loader is passed so the bundle can rebuild any custom Parcelable
            // values inside it.
            params = in.readBundle(getClass().getClassLoader());
            showInOtherPage = in.readByte() != 0;
        }

        public static final Creator<FragmentRequest> CREATOR = new Creator<FragmentRequest>() {
            @Override
            public FragmentRequest createFromParcel(Parcel in) {
                return new FragmentRequest(in);
            }

            @Override
            public FragmentRequest[] newArray(int size) {
                return new FragmentRequest[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (type, page, params, flag byte) must match the read order in the
            // Parcel constructor, or fields would be read into the wrong places.
            dest.writeString(type);
            dest.writeString(page);
            dest.writeBundle(params);
            dest.writeByte((byte) (showInOtherPage ? 1 : 0));
        }

        @NonNull
        public String getType() {
            return type;
        }

        public String getPage() {
            return page;
        }

        public Bundle getParams() {
            return params;
        }
    }
}
