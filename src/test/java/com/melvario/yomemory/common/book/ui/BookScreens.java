package com.melvario.yomemory.common.book.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.StartApp;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Opens the book screens as the app's intents do, and waits for the pages' background loads
 * (they run on their own threads) to reach the screen.
 */
public final class BookScreens {

    private BookScreens() {
    }

    /** Starts the activity with the intent that the app builds for a yomemory://ui link. */
    @NonNull
    public static <A extends Activity> A open(@NonNull Class<A> activity, @NonNull String link,
                                              @Nullable String action) {
        final Intent intent = new Intent(action == null ? Intent.ACTION_VIEW : action, Uri.parse(link));
        final A a = Robolectric.buildActivity(activity, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Runs the main looper until the screen shows the text (or five seconds pass), then returns its texts. */
    @NonNull
    public static List<String> awaitText(@NonNull Activity activity, @NonNull String text)
            throws InterruptedException {
        List<String> texts = texts(activity);
        for (int i = 0; i < 50 && !texts.contains(text); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            texts = texts(activity);
        }
        return texts;
    }

    /** Shows the 封面 tab of a book's details (book_local, book_remote) and waits for its image. */
    @NonNull
    public static Bitmap coverTabImage(@NonNull Activity activity) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.common_tab_pagers)).setCurrentItem(1);
        ImageView cover = null;
        for (int i = 0; i < 100 && (cover == null || cover.getDrawable() == null); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            cover = activity.findViewById(R.id.book_info_front_cover_view);
        }
        return ((BitmapDrawable) cover.getDrawable()).getBitmap();
    }

    /** The texts a user sees, in layout order. */
    @NonNull
    public static List<String> texts(@NonNull Activity activity) {
        return StartApp.visibleTexts(activity.getWindow().getDecorView());
    }

    /** The first view of the type in the tree, depth first, or null. */
    @Nullable
    public static <V extends View> V find(@NonNull View view, @NonNull Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first TextView in the tree with the text, shown or not, or null. */
    @Nullable
    public static View find(@NonNull View view, @NonNull String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
