/*
 * Hosts a BookListPage fragment in the basic activity layout. A new page is built from the intent
 * extras on create and again on each new intent, replacing the page shown before.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SingletonActivity;

/**
 * 书架页面容器
 * Bookshelf activity
 */
public class BookshelfActivity extends SingletonActivity {

    @Override
    public void reload() {
        // Reloading restarts this activity and finishes the current instance, which shows a fresh
        // page.
        startAndFinish(this, BookshelfActivity.class);
    }

    /* ************************************************************ *
     * Lifecycle UI methods
     * ************************************************************ */

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_activity);
        showPage(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Stored so that later getIntent calls return the newest intent rather than the one that
        // started the activity.
        setIntent(intent);
        showPage(intent);
    }

    private void showPage(final Intent intent) {
        final BookListPage page = new BookListPage();

        if (intent != null) {
            page.setArguments(intent.getExtras());
        }
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(getContentId(), page);
        // commitAllowingStateLoss lets the replacement run even after the activity state has been
        // saved, but the change is lost if that state is later restored.
        ft.commitAllowingStateLoss();
    }

    /* ************************************************************ *
     * ID methods
     * ************************************************************ */

    /**
     * Get the toolbar.
     *
     * @return Toolbar, or null if there is no toolbar id
     */
    @Override
    public final Toolbar getToolbar() {
        final int id = getToolbarId();

        // A toolbar id of 0 means no toolbar; subclasses can change the id through getToolbarId.
        if (id == 0) {
            return null;
        }
        return (Toolbar) findViewById(id);
    }

    protected int getContentId() {
        return R.id.basic_content;
    }

    protected int getToolbarId() {
        return R.id.activity_toolbar;
    }
}
