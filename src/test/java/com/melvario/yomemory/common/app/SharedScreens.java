package com.melvario.yomemory.common.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The shared screens' tests open pages as the app does: a link through the launcher, or a page
 * action with its arguments (a book's pages take the book's sequence) started from the main
 * screen through FragmentFactory; then they wait for the page's background load to show.
 */
public final class SharedScreens {

    private SharedScreens() {
    }

    /**
     * Opens the launcher (null) or a yomemory:// link, and waits for its page to load. The welcome
     * screen hands on from a worker thread, so it may still be showing when StartApp returns.
     */
    @NonNull
    public static Activity launch(@Nullable String link) throws Exception {
        return follow(StartApp.launch(link));
    }

    /** Follows the welcome screen, which routes a link, to the activity it hands on to. */
    @NonNull
    private static Activity follow(@NonNull Activity shown) throws Exception {
        for (int i = 0; shown instanceof WelcomeActivity && i < 50; i++) {
            if (shadowOf(shown).peekNextStartedActivity() != null) {
                return next(shown);
            }
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return settle(shown);
    }

    /** Starts a page action from the main screen, as a page of the app starts another. */
    @NonNull
    public static Activity openPage(@NonNull String action, @Nullable Bundle args) throws Exception {
        final Activity main = launch(null);
        FragmentFactory.startPageIntent(null, main, action, args, Intent.ACTION_VIEW, 0);
        return next(main);
    }

    /** Builds the activity that the given one started last, and waits for its page to load. */
    @NonNull
    public static Activity next(@NonNull Activity from) throws Exception {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        final String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : from.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        @SuppressWarnings("unchecked") final Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(name);
        return follow(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Lets the pages' loader threads finish and their results reach the main thread. */
    @NonNull
    public static Activity settle(@NonNull Activity activity) throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(150);
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        }
        return activity;
    }

    /** The page shown in an activity's given container. */
    @SuppressWarnings("unchecked")
    public static <P extends Fragment> P page(@NonNull Activity activity, int containerId) {
        return (P) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(containerId);
    }

    @NonNull
    public static List<String> texts(@NonNull Activity activity) {
        return StartApp.visibleTexts(activity.getWindow().getDecorView());
    }
}
