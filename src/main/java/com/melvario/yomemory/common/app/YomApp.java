/*
 * Application class that loads two native libraries when the class is first initialised, then in
 * onCreate sets up UI helpers, time formats, the local author session, analytics, image loading,
 * the map SDK and offline map managers, the cache factory, network config and startup data loads.
 * A static Flags instance carries debug switches read by the static initializer. Static helpers
 * reach the running instance through getApp for resources, manifest metadata and the intro
 * animation. Two default uncaught-exception handlers are installed in turn: a logging one during
 * initialisation and a restarting one at its end.
 */
package com.melvario.yomemory.common.app;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Debug;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;

import com.baidu.mapapi.SDKInitializer;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.config.AppConfigLoader;
import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.database.ObjectSelection;
import com.melvario.yomemory.common.map.address.DistrictData;
import com.melvario.yomemory.common.map.offline.OfflineMapRegistry;
import com.melvario.yomemory.common.map.offline.amap.AmapOfflineManager;
import com.melvario.yomemory.common.map.offline.baidu.BaiduMoManager;
import com.melvario.yomemory.common.task.NetworkConfig;
import com.melvario.yomemory.common.ui.animation.AnimationEffect;
import com.melvario.yomemory.common.ui.animation.AnimationItem;
import com.melvario.yomemory.common.ui.animation.PageContent;
import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.util.AnalyticsReporter;
import com.melvario.yomemory.ndk.Cutil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.melvario.app.YoApplication;
import org.melvario.cache.CacheDirs;
import org.melvario.cache2.BitmapCache;
import org.melvario.cache2.CacheFactory;
import org.melvario.model.ObjectType;
import org.melvario.ui.UiUtil;
import org.melvario.util.ChangeDispatcher;
import org.melvario.g.time.IsoTimeFormats;
import org.melvario.util.LogUtil;

/**
 * YO Application
 */
public class YomApp extends YoApplication {

    /**
     * Declared above the static block because static initialisers run in textual order; placed
     * below it, flags would still be null when the block reads flags.debugging.
     */
    public static final Flags flags = new Flags();

    static {
        // Both native libraries load once, when the class is initialised, before onCreate or any
        // static helper of this class runs.
        System.loadLibrary("YoObjectJni");
        System.loadLibrary("YoMemoryJni");
        LogUtil.setEnabled(flags.debugging);
    }

    @NonNull
    private final AnalyticsReporter dataStore = new AnalyticsReporter();

    /**
     * Hands out the single AnalyticsReporter held by this application, so the configuration
     * dispatcher and getDataStore return the same object.
     */
    @Override
    public ChangeDispatcher getConfig() {
        return getDataStore();
    }

    /**
     * Casts the base class's stored instance; callers such as AppPaths rely on the running
     * application being a YomApp.
     */
    public static YomApp getApp() {
        return (YomApp) getInstance();
    }

    @NonNull
    @Override
    public String getServerUrl() {
        // Returns the working directory reported by Cutil's instance rather than a network
        // address.
        return Cutil.getInstance().getWorkDir();
    }

    public static Resources getAppResources() {
        return getApp().getResources();
    }

    public static String getGoogleMapsApiKey() {
        return getApp().getMetaDataString("com.google.android.geo.API_KEY");
    }

    public static void showIntroAnimation(@NonNull Activity activity) {
        List<PageContent.TextContent> contents = new ArrayList<>();
        PackageManager pm = activity.getPackageManager();
        // A failed package lookup only drops the version page; the remaining text pages are still
        // shown.
        try {
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            contents.add(new PageContent.TextContent(Cutil.getInstance().getAppName() + " " + pi.versionName));
        } catch (Exception ignore) {
        }

        contents.add(new PageContent.TextContent("录轨迹，拍照片，写日记，发分享。"));
        contents.add(new PageContent.TextContent("骑了一趟全程318下来，记下来了一堆东西，回来以后发现乱成一锅粥。"));
        contents.add(new PageContent.TextContent("想跟人当面秀一下珠峰的照片？大海捞针。" +
                "\n想查看一下风景在哪里拍的？没门。" +
                "\n诸如此类问题等等等等。"));
        contents.add(new PageContent.TextContent("秉承“自己动手，丰衣足食”的原则，有了这款作品。"));
        if (Debug.isDebuggerConnected() & false) {
            contents.add(new PageContent.TextContent("特别感谢以下朋(xiao)友(bai)们(shu)曾参与测试\n(微信昵称，排名不分先后)\n测试者01\n测试者02\n测试者03\n测试者04\n测试者05\n测试者06\n测试者07\n测试者08\n测试者09\n测试者10\n测试者11\n测试者12\n测试者13\n测试者14\n测试者15\n测试者16\n测试者17"));
        }

        List<AnimationItem> book = new ArrayList<>();
        // Every page reuses these same two effect objects, one named FADE_IN and one named
        // FADE_OUT.
        AnimationEffect keep = new AnimationEffect(3000, "FADE_IN");
        AnimationEffect fade = new AnimationEffect(1000, "FADE_OUT");
        for (PageContent content : contents) {
            book.add(new AnimationItem(content, keep, fade, 0));
        }
        BookNavigator.startAnimationActivity(activity, book);
    }

    public static BitmapCache createNormalText(String message) {
        return BitmapCache.getCache(BitmapCache.CachePolicy.NORMAL, message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UiUtil.init(this);
        ObjectType.setApplication(this);
        // The five time formats are read from string resources at start-up and handed to
        // IsoTimeFormats once.
        IsoTimeFormats.initialize(getString(R.string.TimeFormat_Full),
                getString(R.string.TimeFormat_Datetime),
                getString(R.string.TimeFormat_Date),
                getString(R.string.TimeFormat_Time),
                getString(R.string.TimeFormat_Hour)
        );

        // initialize the application
        AuthorSession.getInstance().switchAuthor(Author.LOCAL,
                new ObjectSelection(Author.LOCAL.getSequence()));
        // Analytics runs in the normal scenario with its debug mode, its own crash catching and
        // encryption all turned off, so crashes reach the handlers installed in this method.
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.setDebugMode(false);
        MobclickAgent.setCatchUncaughtExceptions(false);
        MobclickAgent.enableEncrypt(false);

        // Installed only until the handler at the end of onCreate replaces it. Until then it logs
        // crashes thrown during the initialisation steps below, and ends the process for one that
        // ended the main thread's loop.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LogUtil.error("APP", "Crash, thread: " + t.getId() + "," + t.getName(), e);
                if (t == Looper.getMainLooper().getThread()) {
                    Process.killProcess(Process.myPid());
                }
            }
        });

        // Image loading and the Baidu map SDK are initialised with the application context before
        // the offline managers for both map providers are registered.
        Fresco.initialize(getApplicationContext());
        SDKInitializer.initialize(getApplicationContext());
        OfflineMapRegistry.register(MapProvider.BAIDU, new BaiduMoManager());
        OfflineMapRegistry.register(MapProvider.AMAP, new AmapOfflineManager());
        // The version code keys the cache factory; the third argument is null when no public cache
        // is available, because resolvePath returns null in that case.
        CacheFactory.getInstance(getVersionCode(), CacheDirs.getAppCache().getRootPath(this),
                AppPaths.resolvePath(DirType.CACHE));
        NetworkConfig.initialize(this);

        // Startup loads of tag filters, app configuration and district data run only after network
        // configuration has been initialised.
        new TagFilterRequest().request(false, false, true, null);
        new AppConfigLoader().load(null);
        DistrictData.load(this);
        // crash handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                LogUtil.error("APP", "error in thread: " + thread.getName(), ex);
                // Runs for a crash on any thread, so a worker-thread failure also brings the main
                // screen forward while the process keeps running.
                FragmentFactory.startMainActivity(YomApp.this, null);
                // The main thread's loop has ended: the process ends, and the main screen started
                // above comes up in a new one.
                if (thread == Looper.getMainLooper().getThread()) {
                    Process.killProcess(Process.myPid());
                }
            }
        });
    }

    /**
     * Returns null when the package lookup fails or the key is absent from the manifest metadata;
     * getGoogleMapsApiKey passes that null on to its caller.
     */
    private String getMetaDataString(@NonNull String name) {
        try {
            ApplicationInfo info = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Falls back to 0 on any failure; that value then keys CacheFactory in onCreate.
     */
    public int getVersionCode() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            return pi.versionCode;
        } catch (final Exception exception) {
            return 0;
        }
    }

    @NonNull
    @Override
    public String getVersionName() {
        // Returns a fixed name, not the package's versionName; the intro animation reads
        // versionName from PackageInfo itself.
        return "yomemory";
    }

    public AnalyticsReporter getDataStore() {
        return dataStore;
    }

    /**
     * Only one instance exists, held in the static flags field, because the constructor is
     * private; every field except debugQuickInstall can be changed at runtime.
     */
    public static class Flags {
        /**
         * Captured once, when Flags is built during class initialisation, so attaching a debugger
         * later changes neither this value nor the logging switch set from it.
         */
        public boolean debugging = Debug.isDebuggerConnected();
        public boolean logEnabled = false;
        public boolean strictMode = false;
        public boolean cacheEnabled = false;
        public boolean verbose = false;
        public boolean compatMode = false;
        /**
         * Never set: every install verifies the book's signature.
         */
        public final boolean debugQuickInstall = false;

        private Flags() {
            logEnabled = false;
            strictMode = false;
            cacheEnabled = false;
            verbose = false;
        }
    }
}
