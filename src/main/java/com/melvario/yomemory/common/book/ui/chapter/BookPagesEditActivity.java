/*
 * Hosts the page editor for one book. onCreate builds an EditState from the launching intent's URI
 * and finishes at once when that state is invalid. Otherwise it sets the toolbar title, puts a
 * "book_chapter" controller in the drawer and shows an empty placeholder in the content area.
 * Between onResume and onPause a separate subscriber object listens on the default EventBus. A
 * page click closes the drawer and shows the fragment the book's page store builds for that page,
 * and a track-layer click goes to LayerActionHelper. The toolbar must be found before initDrawer,
 * because the drawer toggle is bound to it.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;

import com.stats.agent.AnalyticsAgent;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookHolder;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.BookUtils;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.LayerActionHelper;
import com.melvario.yomemory.common.book.ui.book.BookHome;
import com.melvario.yomemory.common.book.ui.track.TrackLayerItem;
import com.melvario.yomemory.common.ui.holder.BookFlagHolder;

import java.util.HashMap;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.app.YoActivity;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.melvario.ui.Reloadable;

public class BookPagesEditActivity extends YoActivity implements BookHolder, Reloadable {
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;


    /**
     * Starts as the shared NULL state so it is never null; if the URI constructor throws, state
     * keeps that instance and is marked INVALID.
     */
    @NonNull
    private EditState state = EditState.NULL;
    private EditEventSubscriber subscriber = new EditEventSubscriber();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            state = new EditState(getIntent().getData());
        } catch (Exception ignored) {
            state.setStatus(Model.LoadState.INVALID);
        }
        // Also true for the default book id or a failed local load, so the activity ends before
        // any layout is inflated.
        if (state.isInvalid()) {
            finish();
            return;
        }
        setContentView(R.layout.book_pages_activity);
        toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(state.getEncryptedBook().getTitle());
        }
        initDrawer();
        showPlaceholder();
    }

    @Override
    protected void onResume() {
        // Checked on every resume, not only at creation, so a book that BookUtils reports as not
        // normal ends the activity whenever it comes back to the front.
        if (BookUtils.isNotNormalBook(state.getBookId())) {
            finish();
        }
        super.onResume();
        AnalyticsAgent.onResume(this);
        EventBus.getDefault().register(subscriber);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsAgent.onPause(this);
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * Reloading is done by leaving the screen through the superclass back handling.
     */
    @Override
    public void reload() {
        super.onBackPressed();
    }

    @Override
    public long getBookId() {
        return state.getBookId();
    }

    @NonNull
    @Override
    public BookAccessor getBook() {
        return state.getBook();
    }

    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.book_pages_layout);
        // The toggle binds the drawer to the toolbar's navigation icon; syncState matches the icon
        // to the drawer's current state, and registering it as a listener keeps the two in step.
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.ui_drawer_open, R.string.ui_drawer_close);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);

        // FragmentFactory receives the book id under the "book" key when it creates the drawer's
        // controller.
        final Map<String, Object> args = new HashMap<>();
        args.put("book", state.getBookId());
        final FragmentController fragmentController = FragmentFactory
                .createControllerFromMap(this, "book_chapter", args);

        final FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.book_pages_drawer_content, fragmentController);
        transaction.commit();
    }

    private void showPlaceholder() {
        // A bare Fragment keeps the content area empty until a page is picked from the drawer.
        showFragment(new Fragment());
    }


    private void showFragment(@NonNull Fragment fragment) {
        final FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.book_pages_content, fragment);
        transaction.commit();
    }

    public static class EditState extends BookHome.EditorBookHome {
        public EditState(Uri uri) {
            super(uri);
        }

        public EditState(boolean demoMode, long bookId) {
            super(demoMode, bookId);
        }

        /**
         * Built with the default book id, so isInvalid always reports true for it.
         */
        public static final EditState NULL = new EditState(false, EncryptedBook.DEFAULT_ID) {
        };

        private boolean isInvalid() {
            return EncryptedBook.DEFAULT_ID == getBookId() ||
                    Model.LoadState.INVALID == getStatus() ||
                    Model.LoadState.LOAD_FAILED_LOCAL == getStatus();
        }

    }

    private class EditEventSubscriber {
        @Subscriber(mode = ThreadMode.MAIN)
        public void onPageItemClicked(BookFlagHolder event) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            // The drawer is already closed at this point; if the page store returns no request,
            // the content and the title stay as they were.
            BookPage data = event.getBook();
            final FragmentFactory.FragmentRequest request =
                    state.getBook().getPageStore().createFragmentRequest(data, true, true);
            if (request == null) {
                return;
            }
            showFragment(FragmentFactory.createController(null, request));
            toolbar.setTitle(data.getTitle());
        }

        @Subscriber(mode = ThreadMode.MAIN)
        private void onMapLayerItemClicked(@NonNull TrackLayerItem item) {
            LayerActionHelper.getInstance()
                    .handleTrackLayer(null, BookPagesEditActivity.this, item);
        }
    }

}
