package com.melvario.yomemory.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.book.BookListPage;
import com.melvario.yomemory.common.config.AppConfigPage;
import com.melvario.yomemory.common.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** The app starts from its launcher to the main screen, and a yomemory://ui link opens its page. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherLeadsToTheMainScreenWithItsThreeTabs() throws Exception {
        // With a null link StartApp.launch uses the package's launch intent and builds at most
        // five activities in a row, returning the last one built; it idles the main looper once
        // per hop but, unlike SharedScreens.launch, never sleeps for worker threads.
        Activity screen = StartApp.launch(null);
        assertTrue(screen instanceof MainActivity);
        RadioGroup tabs = (RadioGroup) screen.findViewById(R.id.home_tab);
        assertEquals(3, tabs.getChildCount());
        // At start the book tab is the checked one, and the content container holds the book list
        // page.
        assertEquals(R.id.home_tab_book, tabs.getCheckedRadioButtonId());
        assertTrue(((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.home_content) instanceof BookListPage);
        // visibleTexts skips any view that is not shown, so all three tab labels must actually be
        // on screen, not just inflated.
        assertTrue(StartApp.visibleTexts(screen.getWindow().getDecorView())
                .containsAll(java.util.Arrays.asList("书架", "搜索", "设置")));
    }

    @Test
    public void uiLinkOpensItsPage() throws Exception {
        // The link goes out as a VIEW intent limited to the app's package, so it resolves through
        // the manifest's filters; the page named by the link's path then sits in BasicActivity's
        // basic_content container.
        Activity screen = StartApp.launch("yomemory://ui/config");
        assertTrue(screen instanceof BasicActivity);
        assertTrue(((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.basic_content) instanceof AppConfigPage);
    }

    /** A link that reaches the running welcome screen (started from the launcher) opens its page. */
    @Test
    public void linkToTheRunningWelcomeScreenOpensItsPage() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // Created only, with the launcher intent, so the welcome activity exists and can take a
        // new intent.
        final ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        // getNextStartedActivity removes each intent it returns, so this empties what the welcome
        // screen started on creation and SharedScreens.next below sees only what the link starts.
        while (shadowOf(welcome.get()).getNextStartedActivity() != null) {
            continue;
        }
        // Delivers the link to the running welcome activity instead of building a new one.
        welcome.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("yomemory://ui/config")).setPackage(app.getPackageName()));
        final Activity screen = SharedScreens.next(welcome.get());
        assertTrue(((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.basic_content) instanceof AppConfigPage);
    }

    /** A crash that ends the main loop restarts the app at its main screen, in a new process. */
    @Test
    public void crashOnTheMainThreadRestartsAtTheMainScreen() {
        // Runs the installed default handler on the main looper's thread with an exception, the
        // way a throw escaping the main loop would reach it.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("崩溃"));
        // The restart must name MainActivity as the component, started from the application.
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        // ShadowProcess records kills, so this checks the handler also ended the current process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
