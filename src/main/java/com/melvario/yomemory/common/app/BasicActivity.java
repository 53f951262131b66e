/*
 * Hosts a single controller fragment, chosen either from a link URI in the launching intent or
 * from a class name passed as the "page" extra. For links, the path names a page, and an optional
 * "book" query parameter picks the book whose layout must contain that page. FragmentFactory then
 * builds the controller, using the intent's extras as arguments. The current fragment gets the
 * first chance at key events, and on resume the activity closes itself if that fragment's book is
 * not a normal book. Event-bus registration happens in onResume and is undone in onDestroy.
 */
package com.melvario.yomemory.common.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.umeng.analytics.MobclickAgent;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.BookUtils;
import com.melvario.yomemory.common.book.HasBookId;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookType;

import org.simple.eventbus.EventBus;
import org.melvario.app.YoActivity;
import org.melvario.ui.AbstractFragment;
import org.melvario.ui.TipViewBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class BasicActivity extends YoActivity {

    private AbstractFragment currentFragment = null;

    /**
     * A back-key release closes the activity unless the current fragment has already consumed the
     * event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (null != currentFragment && currentFragment.handleBackKey(event)) {
            return true;
        }
        if (UiUtil.isBackKeyUp(event)) {
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so the content container exists before any fragment transaction
        // or not-found tip needs it.
        initLayout(savedInstanceState);

        Intent intent = getIntent();
        if (null == intent) {
            finish();
            return;
        }
        Uri uri = intent.getData();
        if (null != uri) {
            // On failure, handleUri has already finished the activity or shown the not-found tip,
            // so onCreate just stops.
            if (!handleUri(intent, uri)) {
                return;
            }
        } else {
            // A missing extra, or a class that cannot be loaded or instantiated, lands in the
            // catch and finishes the activity; so does a class that is not a YomController.
            String className = intent.getStringExtra("page");
            try {
                // Loads the class without initializing it, so the YomController check runs before
                // any static initializer of the named class.
                Class<?> clazz = Class.forName(className, false, BasicActivity.class.getClassLoader());
                if (!YomController.class.isAssignableFrom(clazz)) {
                    finish();
                    return;
                }
                YomController fragment = (YomController) clazz.newInstance();
                showFragment(fragment);
            } catch (Exception ignore) {
                finish();
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Storing the fragment lets dispatchKeyEvent and onResume consult it later.
     */
    private void showFragment(@NonNull YomController fragment) {
        currentFragment = fragment;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(getContentId(), currentFragment);
        ft.commit();
    }

    protected AbstractFragment getFragment() {
        return currentFragment;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean handleUri(@NonNull Intent intent, @NonNull Uri uri) {
        String path = uri.getPath();
        if (ObjectUtils.isEmpty(path)) {
            finish();
            return false;
        }
        // Drops the leading slash of the path to get the page name.
        String page = path.substring(1);
        String bookId = uri.getQueryParameter("book");
        BookType factory;
        if (ObjectUtils.isEmpty(bookId)) {
            factory = BookFactory.getDefaultFactory();
        } else {
            EncryptedBook book;
            try {
                // A non-numeric id throws NumberFormatException here and ends in the not-found
                // tip, the same as a missing book.
                book = BookFactory.Store.findBook(Long.parseLong(bookId), true);
            } catch (Exception e) {
                LogUtil.error(BasicActivity.class.getSimpleName() + "." + page, "", e);
                showNotFound(intent);
                return false;
            }
            factory = BookFactory.getBookFactory(book.getSequence());
        }
        if (null == factory) {
            showNotFound(intent);
            return false;
        }
        if (null == factory.getLayout().findAction(page)) {
            showNotFound(intent);
            return false;
        }
        // The controller is taken from the layout of the link's book, as checked above.
        final Bundle args = null == intent.getExtras() ? new Bundle() : intent.getExtras();
        // Extras already in the intent win: the query's book id is only added when no "book" key
        // is present.
        if (!ObjectUtils.isEmpty(bookId) && !args.containsKey("book")) {
            args.putLong("book", Long.parseLong(bookId));
        }
        currentFragment = FragmentFactory.newController(path.substring(1), args);
        if (null == currentFragment) {
            showNotFound(intent);
            return false;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(getContentId(), currentFragment);
        ft.commit();
        return true;
    }

    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.basic_activity);
    }

    protected int getContentId() {
        return R.id.basic_content;
    }

    /**
     * Returns null when a subclass reports 0 as its toolbar id.
     */
    @Override
    public final Toolbar getToolbar() {
        int resId = getToolbarId();
        if (0 == resId) {
            return null;
        }
        return (Toolbar) findViewById(resId);
    }

    protected int getToolbarId() {
        return R.id.activity_toolbar;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        EventBus.getDefault().register(this);
        // Checked on every resume, so the activity closes whenever the current fragment's book id
        // is not a normal book.
        if (HasBookId.class.isInstance(currentFragment)) {
            if (BookUtils.isNotNormalBook(((HasBookId) currentFragment).getBookId())) {
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Hides the toolbar and replaces everything in the content container with a full-size 404 tip
     * that includes the intent's URI. Nothing is shown if the container is missing.
     */
    private void showNotFound(Intent intent) {
        setToolbarVisible(false);
        ViewGroup contentVw = (ViewGroup) findViewById(R.id.basic_content);
        if (null == contentVw) {
            return;
        }
        View tipVw = TipViewBuilder.createTip(
                this,
                contentVw,
                null,
                getString(R.string.tip_404_title),
                getString(R.string.tip_404_desc, intent.getData()));
        contentVw.removeAllViews();
        contentVw.addView(tipVw, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
