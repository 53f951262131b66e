/*
 * Splash screen. It starts the download and offline-map services, reloads the offline map registry
 * and shows the app version. It then shows a random stored book cover, when one exists, before
 * moving on. Moving on means handling the launch intent's data URI, or else opening the main
 * activity, and finishing in both cases. A new intent sent to a running instance redraws the
 * layout and moves on at once, without the cover step.
 */
package com.melvario.yomemory.common.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.map.offline.OfflineMapRegistry;
import com.melvario.yomemory.common.map.offline.amap.AmapMoService;
import com.melvario.yomemory.common.map.offline.baidu.BaiduMoService;
import com.melvario.yomemory.common.service.DownloadService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.melvario.app.YoActivity;
import org.melvario.model.Pair;
import org.melvario.ui.CrossFadeHelper;

/**
 * Welcome page
 */
public class WelcomeActivity extends YoActivity {

    public WelcomeActivity() {
        // Enables per-activity duration tracking in the analytics agent before any lifecycle
        // callback reports to it.
        MobclickAgent.openActivityDurationTrack(true);
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("WelcomeActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("WelcomeActivity");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // The services are started before the base onCreate, and the offline map registry is
        // reloaded after it.
        startService(new Intent(this, DownloadService.class));
        startService(new Intent(this, BaiduMoService.class));
        startService(new Intent(this, AmapMoService.class));
        super.onCreate(savedInstanceState);
        OfflineMapRegistry.reloadAll();
        setupVersion();
        loadBookCovers();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        setupVersion();
        launchNext();
    }

    private void setupVersion() {
        // setContentView is called here on every run, so onNewIntent also resets the layout. The
        // version text is left empty if the package info cannot be read.
        setContentView(R.layout.welcome_page);
        TextView textView = (TextView) findViewById(R.id.welcome_app_version);
        if (textView != null) {
            PackageManager pm = getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
                textView.setText(packageInfo.versionName);
            } catch (Exception e) {
                textView.setText("");
            }
        }
    }

    private void loadBookCovers() {
        final List books = BookFactory.Store.loadBooksFromStorage();
        // With no stored books there is nothing to show, so the screen moves on at once.
        if (books.isEmpty()) {
            launchNext();
            return;
        }
        // The cover files are collected on a background thread because checking each one touches
        // the file system.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<File> files = new ArrayList<>();
                for (Pair pair : (List<Pair>) books) {
                    File file;
                    try {
                        // A book whose cover path throws, is null or does not exist is skipped
                        // rather than stopping the search.
                        file = BookFileUtil.getCoverImageFile((Book) pair.getSecond());
                    } catch (Exception e) {
                        continue;
                    }
                    if (file == null || !file.exists()) {
                        continue;
                    }
                    files.add(file);
                }
                if (files.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Picks one existing cover uniformly; with 3 files, nextInt(3) gives
                            // index 0, 1 or 2.
                            File file = files.get(new Random().nextInt(files.size()));
                            ImageView imageView = (ImageView) findViewById(R.id.welcome_book_cover);
                            View loadBox = findViewById(R.id.welcome_load_box);
                            // The cover replaces the loading box only when both views exist in the
                            // current layout.
                            if (imageView != null && loadBox != null) {
                                imageView.setVisibility(View.VISIBLE);
                                loadBox.setVisibility(View.GONE);

                                imageView.setImageURI(Uri.fromFile(file));
                                CrossFadeHelper.fadeTo(imageView, 1000);
                            }

                            // The next screen is opened 500 ms after the 1000 ms fade starts,
                            // whether or not the cover was shown.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    launchNext();
                                }
                            }, 500);
                        }
                    });
                } else {
                    // No usable cover was found, so the screen moves on without showing an image.
                    launchNext();
                }
            }
        }).start();
    }

    private void launchNext() {
        // The main page is opened only when the launch URI is missing or not handled; the welcome
        // screen closes either way.
        if (!handleIntentUri()) {
            startMainPage(null);
        }
        finish();
    }


    private void startMainPage(@Nullable Bundle bundle) {

        FragmentFactory.startMainActivity(this, bundle);
        // Fade animations replace the default transition between the welcome screen and the main
        // activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private boolean handleIntentUri() {
        Intent intent = getIntent();
        if (null == intent) {
            return false;
        }
        final Uri uri = intent.getData();
        if (null == uri) {
            return false;
        }
        // No controller is passed, so pages and results are started from this activity with
        // request code 0, and the URI is not shown inside another page.
        return FragmentFactory.handleUriDefault(null, WelcomeActivity.this, uri);
    }
}
