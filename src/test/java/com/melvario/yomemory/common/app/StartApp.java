package com.melvario.yomemory.common.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bookserver.BookServer;

import elevationstandin.ElevationService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: Robolectric, the host here, builds YomApp from the manifest; this
 * starts the launcher as a user's tap does (or hands it a yomemory:// link, -Dlink=...), follows the
 * activities it starts to the one that stays, and shows that screen: its visible texts, and a PNG
 * (-Dpng=..., target/start.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static BookServer bookServer;
    private static ElevationService elevationService;

    /**
     * Starts the book server stand-in on the test data (bookserver/) and points the app at it,
     * unless -Dyomemory.server names a server.
     */
    @BeforeClass
    public static void startBookServer() throws Exception {
        if (System.getProperty("yomemory.server") == null) {
            bookServer = BookServer.start(new File(StartApp.class.getResource("/bookserver").toURI()));
            System.setProperty("yomemory.server", bookServer.address());
        }
    }

    @AfterClass
    public static void stopBookServer() {
        if (bookServer != null) {
            bookServer.stop();
            System.clearProperty("yomemory.server");
            bookServer = null;
        }
    }

    /**
     * Starts the elevation service stand-in and points the app at it, unless -Dyomemory.elevation
     * names a service.
     */
    @BeforeClass
    public static void startElevationService() throws Exception {
        if (System.getProperty("yomemory.elevation") == null) {
            elevationService = ElevationService.start();
            System.setProperty("yomemory.elevation", elevationService.address());
        }
    }

    @AfterClass
    public static void stopElevationService() {
        if (elevationService != null) {
            elevationService.stop();
            System.clearProperty("yomemory.elevation");
            elevationService = null;
        }
    }

    @Test
    public void start() throws Exception {
        Activity screen = SharedScreens.launch(System.getProperty("link"));
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = new File(System.getProperty("png", System.getProperty("start.picture", "start.png")));
        try {
            saveScreen(screen, png);
            System.out.println("Picture: " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No picture: " + e);
        }
    }

    /**
     * Starts the activity that the launcher (or, with a link, the link's VIEW intent) resolves to,
     * then each activity that the last one started, until one starts no other.
     */
    @NonNull
    static Activity launch(@Nullable String link) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        Intent intent = link == null ? pm.getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.getPackageName());
        Activity activity = null;
        for (int hop = 0; intent != null && hop < 5; hop++) {
            activity = Robolectric.buildActivity(activityClass(pm, intent), intent).setup().get();
            ShadowLooper.idleMainLooper();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(PackageManager pm, Intent intent)
            throws ClassNotFoundException {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            name = info.activityInfo.name;
        }
        return (Class<? extends Activity>) Class.forName(name);
    }

    /** The texts a user sees: every shown TextView's text, in layout order. */
    @NonNull
    public static List<String> visibleTexts(@NonNull View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void saveScreen(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
