/*
 * Shows the pages of one book. A ViewState built from the intent URI holds the book id, an
 * optional requested page id and the ChapterUiOption that remembers the last page shown. onCreate
 * loads the state, restores the options, reads and clears the first-show flag, and sets up the
 * toolbar and drawer. It then posts two delayed steps: the first puts a BookChapterViewerPage in
 * the drawer, and the second shows the requested page, the remembered page or a fallback home
 * fragment. One ViewEventSubscriber is both an EventBus subscriber and a drawer listener, and it
 * swaps the content fragment on page, map, layer and home events. Page moves save the option and
 * post a PageChangeEvent; an invalid state replaces the content with an error tip.
 */
package com.melvario.yomemory.common.book.ui.chapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.stats.agent.AnalyticsAgent;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.UiOption;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookHolder;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.BookUtils;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.exception.BookOpenException;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.storage.BookPageHelper;
import com.melvario.yomemory.common.book.ui.ArgumentsBuilderProvider;
import com.melvario.yomemory.common.book.ui.FlingToBorderPage;
import com.melvario.yomemory.common.book.ui.LayerActionHelper;
import com.melvario.yomemory.common.book.ui.book.BookHome;
import com.melvario.yomemory.common.book.ui.book.home.BookHomeFragmentFactory;
import com.melvario.yomemory.common.book.ui.event.Events;
import com.melvario.yomemory.common.book.ui.track.TrackLayerItem;
import com.melvario.yomemory.common.config.ConfigKeys;
import com.melvario.yomemory.common.ui.holder.BookFlagHolder;
import com.melvario.yomemory.common.ui.holder.BookRef;
import com.melvario.yomemory.common.util.SettingsStore;
import com.melvario.yomemory.common.util.SwipeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.app.YoActivity;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.model.ObjectKey;
import org.melvario.model.TimedKey;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelProvider;
import org.melvario.ui.DialogOptions;
import org.melvario.ui.Reloadable;
import org.melvario.ui.TipAction;
import org.melvario.ui.TipViewBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class BookPagesViewActivity extends YoActivity implements BookHolder, ModelProvider, Reloadable {
    private static final String TAG = "BookPagesViewActivity";
    private static final String EXTRA_PAGE = "page";
    /**
     * Request code of the error tip's close button.
     */
    private static final int CODE_CLOSE = 1;
    /**
     * Request code used when the book menu starts the detail page; onActivityResult matches on it.
     */
    private static final int CODE_DETAIL = 2;
    /**
     * Result code that the detail page can return; it is passed on to this activity's own caller
     * before finishing.
     */
    private static final int CODE_DELETE = 4344146;
    @NonNull
    private ViewState state = ViewState.NULL;
    private final BookHomeFragmentFactory homeFragments = new BookHomeFragmentFactory(this);
    private ViewEventSubscriber subscriber = new ViewEventSubscriber();
    /**
     * Overwritten from the book settings in onCreate; the first onResume opens the drawer once and
     * then clears it.
     */
    private boolean openDrawerOnStart = true;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private View contentView;
    /**
     * Fallback fragment, chosen on the first showFallbackPage call and reused by every later one.
     */
    private Fragment pageFragment;
    private BookChapterViewerPage chapterViewer;

    @Override
    public Model getModel() {
        return getState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result for the detail request is ignored; only other request codes reach the
        // superclass.
        if (CODE_DETAIL == requestCode) {
            if (CODE_DELETE == resultCode) {
                setResult(CODE_DELETE);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_pages_view_activity);

        // loadBook runs inside the same try, so its failure also marks the state INVALID; if the
        // ViewState constructor throws, state stays NULL.
        try {
            state = new ViewState(getIntent().getData());
            homeFragments.loadBook();
        } catch (Exception ignored) {
            state.setStatus(Model.LoadState.INVALID);
        }
        // Returning here leaves toolbar, drawerLayout and contentView null; onResume only touches
        // the drawer after its own invalid check.
        if (state.isInvalid()) {
            showErrorPage();
            return;
        }
        // The options must be restored before showCurrentPage reads the last page id.
        initUiOptions();
        // The flag is read and then stored as false, so the drawer opens by itself only the first
        // time this book is shown.
        openDrawerOnStart =
                (Boolean) SettingsStore.getBookSettings(state.getBookId()).get(ConfigKeys.bookFirstShow);
        SettingsStore.getBookSettings(state.getBookId())
                .set(ConfigKeys.bookFirstShow, false);


        toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
        toolbar.setTitle(state.getEncryptedBook().getTitle());
        toolbar.getMenu().clear();
        contentView = findViewById(R.id.book_pages_content);


        initDrawer();

        // Both steps run outside onCreate with 1 ms delays, and the second is posted only after
        // the first has committed the drawer's viewer transaction.
        getContentView().postDelayed(new Runnable() {
            @Override
            public void run() {
                showChapterViewer();
                getContentView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCurrentPage();
                    }
                }, 1);
            }
        }, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration happens in onResume and this is the only unregistration, so the subscriber
        // keeps receiving events while the activity is paused.
        EventBus.getDefault().unregister(this.subscriber);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onResume() {
        // Registered before the checks below, so events are subscribed even on a resume that
        // finishes the activity.
        EventBus.getDefault().register(this.subscriber);
        super.onResume();
        if (BookUtils.isNotNormalBook(state.getBookId())) {
            finish();
            return;
        }
        AnalyticsAgent.onResume(this);
        if (state.isInvalid()) {
            showErrorPage();
            return;
        }
        if (openDrawerOnStart) {
            drawerLayout.openDrawer(Gravity.LEFT);
            openDrawerOnStart = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsAgent.onPause(this);
    }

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

    public ViewState getState() {
        return state;
    }

    /**
     * @return true if the drawer was open and is now being closed
     */
    boolean closeDrawerIfOpen() {
        boolean open = drawerLayout.isDrawerOpen(Gravity.LEFT);
        if (open) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        return open;
    }


    private void initDrawer() {
        if (state.isInvalid()) {
            showErrorPage();
            return;
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.book_pages_layout);
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.ui_drawer_open, R.string.ui_drawer_close);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);
        // The subscriber listens to the drawer so that its onDrawerClosed can run a deferred page
        // event.
        drawerLayout.addDrawerListener(subscriber);
    }

    private void showChapterViewer() {
        final Map<String, Object> args = new HashMap<>();
        args.put("book", state.getBookId());
        chapterViewer = new BookChapterViewerPage();
        // The viewer gets its arguments from a BookChapterViewerModel for this book, and it
        // replaces whatever is in the drawer container.
        final Bundle bookData = chapterViewer.createModelArguments(this,
                new BookChapterViewerModel(true, state.getBookId()));
        chapterViewer.setArguments(bookData);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.book_pages_drawer_content, chapterViewer);
        transaction.commit();
    }

    private void showHomePage() {
        // Clears the last page id and shows the fallback page, whether or not the URI named a page.
        state.getChapterUiOption().setLastPageId(TimedKey.ZERO_ID);
        showFallbackPage();
        // Stores the zero id again, saves the option and announces a move to no page.
        postPageChanged(TimedKey.ZERO_ID, TimedKey.ZERO_ID);
    }

    /**
     * A page named in the URI wins over the remembered page. For example, with "?page=42", page 42
     * is looked up and shown; if the lookup throws, the fallback page appears and no event is
     * posted. With no page parameter and a last id of 7, page 7 is shown; if that throws, the
     * fallback appears and PageChangeEvent(7, zero id) resets the stored id.
     */
    private void showCurrentPage() {
        if (state.isInvalid()) {
            showErrorPage();
            return;
        }
        if (ObjectKey.ZERO_ID != state.pageId) {
            // show the request page
            try {
                showPage(state.getBook().getBookConfig().getPageBook().findById(state.pageId));
            } catch (Exception e) {
                LogUtil.error(TAG, "show request page failed, id=" + state.pageId, e);
                showFallbackPage();
            }
            return;
        }
        long lastId = state.getChapterUiOption().getLastPageId();
        long noPageId = TimedKey.ZERO_ID;
        try {
            if (TimedKey.ZERO_ID != lastId) {
                final BookPage lastPage = state.getBook().getBookConfig().getPageBook()
                        .findById(lastId);
                showPage(lastPage);
                lastPage.getId();
                return;
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "show last page failed, id=" + lastId, e);
        }
        showFallbackPage();
        postPageChanged(lastId, noPageId);
    }

    /**
     * Sets the book title and the default menu. Picking the detail item closes the drawer and
     * starts the "book_local" page for a CODE_DETAIL result; returning false reports the click as
     * not consumed.
     */
    private void setupBookMenu() {
        if (toolbar == null) {
            return;
        }
        toolbar.setTitle(state.getEncryptedBook().getTitle());
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.book_home_default_menu);
        final Toolbar.OnMenuItemClickListener onMenuItemClickListener =
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final int itemId = item.getItemId();
                        if (R.id.menu_detail == itemId) {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                            Bundle args = new Bundle();
                            args.putLong("book", state.getBookId());
                            FragmentFactory.startPageIntent(null, BookPagesViewActivity.this,
                                    "book_local", args, Intent.ACTION_VIEW, CODE_DETAIL);
                        }
                        return false;
                    }
                };
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    /**
     * Sets the page title and the page menu, whose home item closes the drawer and shows the home
     * page.
     */
    private void setupPageMenu(@NonNull BookPage page) {
        if (toolbar == null) {
            return;
        }
        toolbar.setTitle(page.getTitle());
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.book_home_page_menu);
        final Toolbar.OnMenuItemClickListener onMenuItemClickListener =
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final int itemId = item.getItemId();
                        if (R.id.menu_home == itemId) {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                            showHomePage();
                        }
                        return false;
                    }
                };
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    /**
     * Returns the shown page's id, or the zero id when the state is invalid, the book cannot be
     * opened or no fragment request exists. The drawer and the menu change before those checks, so
     * they change even when no page is shown. A later exception is only logged, and the page id is
     * still returned.
     */
    private long showPage(@NonNull BookPage page) {
        drawerLayout.closeDrawer(Gravity.LEFT);
        setupPageMenu(page);
        Fragment controller;
        if (state.isInvalid()) {
            showErrorPage();
            return TimedKey.ZERO_ID;
        }
        final BookAccessor book;
        try {
            book = state.getBook();
        } catch (BookOpenException e) {
            return TimedKey.ZERO_ID;
        }
        try {
            // load page.getShowTypes() if needed
            if (page.getShowTypes().isEmpty()) {
                new BookPageHelper().loadPageTypes(book.getBookConfig(), page);
            }
            BookNavigator.tryPlayPageAnimation(this, book, page);
            final FragmentFactory.FragmentRequest request =
                    book.getPageStore().createFragmentRequest(page, true, false);
            controller = (request == null) ? null :
                    FragmentFactory.createController(null, request);
            if (request == null) {
                UiUtil.showToast(R.string.tip_LocalError_desc);
                return TimedKey.ZERO_ID;
            }
            // Controllers that implement ArgumentsBuilderProvider get arguments built from the
            // request and are shown directly, with the content view's swipe listener cleared.
            if (ArgumentsBuilderProvider.class.isInstance(controller)) {
                controller.setArguments(((ArgumentsBuilderProvider)
                        controller).getArgumentsBuilder().createArguments(request));
            }
            if (ArgumentsBuilderProvider.class.isInstance(controller)) {
                showFragment(page, controller);
                SwipeUtil.setSwipeListener(contentView, null);
            } else {
                // Any other controller, including a null one, is dropped, and a FlingToBorderPage
                // carrying the request under "fling_to_border_request" is shown instead.
                FlingToBorderPage fmt = new FlingToBorderPage();
                Bundle bundle = new Bundle();
                bundle.putParcelable("fling_to_border_request", request);
                fmt.setArguments(bundle);
                showFragment(page, fmt);
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "show page failed: " + page.getTitle(), e);
        }
        return page.getId();
    }

    private void showFragment(@Nullable BookPage page, @NonNull Fragment controller) {
        // Records the last page id, zero for a null page, in memory only; the option is saved by
        // postPageChanged or the subscriber.
        state.getChapterUiOption().setLastPageId(page == null ? TimedKey.ZERO_ID : page.getId());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.book_pages_content, controller);
        transaction.commit();
    }


    private void showFallbackPage() {
        // remove page ID
        setupBookMenu();
        // The current home fragment is used only when the status is NORMAL, with the home fragment
        // as the fallback; the choice is cached, so later status changes do not alter it.
        if (pageFragment == null) {
            if (Model.LoadState.NORMAL == state.getStatus()) {
                pageFragment = homeFragments.getCurrentFragment();
            }
            if (pageFragment == null) {
                pageFragment = homeFragments.getHomeFragment();
            }
        }
        showFragment(null, pageFragment);
    }

    private void showErrorPage() {
        final List<TipAction> actions = new ArrayList<>();
        actions.add(new TipAction(Message2.ofResId(R.string.menu_close), null, null, CODE_CLOSE));
        // Forces the status to LOAD_FAILED_LOCAL with a title, message, image and one close
        // action, so isInvalid stays true afterwards.
        state.updateWithRedirects(Model.LoadState.LOAD_FAILED_LOCAL,
                Message2.ofResId(R.string.book_open_failed_title),
                Message2.ofResId(R.string.book_open_failed_message),
                DrawableDescriptor.fromResource(R.drawable.app_block),
                actions);
        final Message2 description = state.getStatusDescription();
        final DrawableDescriptor image = state.getStatusImage();
        // Null descriptions and images fall back to Message2.NULL and DrawableDescriptor.EMPTY
        // before the tip view is built.
        final View contentView = TipViewBuilder.inflateTip(this,
                null,
                new DialogOptions.DialogOptionsBuilder()
                        .setTitle(state.getStatusTitle())
                        .setMessage(description == null ? Message2.NULL : description)
                        .setStyle(image == null ? DrawableDescriptor.EMPTY : image)
                        .addButtons(actions)
                        .build(),
                new TipViewBuilder.OnTipButtonClickListener() {
                    @Override
                    public void onTipButtonClick(@NonNull TipAction action) {
                        // CODE_CLOSE is the only handled action, and it ends the activity.
                        switch (action.getRequestCode()) {
                            case CODE_CLOSE:
                                finish();
                                break;
                        }
                    }
                }
        );
        // The tip replaces every child of the content container directly, not through a fragment
        // transaction.
        final FrameLayout placeholder = (FrameLayout) findViewById(R.id.book_pages_content);
        if (placeholder != null) {
            placeholder.removeAllViews();
            placeholder.addView(contentView, FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        }
    }

    private void initUiOptions() {
        ChapterUiOption.restoreOption(state);
    }

    private void postPageChanged(long startPageId, long endPageId) {
        // Stores the end id and saves the option before posting, so subscribers can read the saved
        // value.
        state.getChapterUiOption().setLastPageId(endPageId);
        ChapterUiOption.saveOption(state);
        EventBus.getDefault().post(new PageChangeEvent(startPageId, endPageId));
    }

    public static class ViewState extends BookHome.BasicBookHome {
        public static final ViewState NULL = new ViewState(false, EncryptedBook.DEFAULT_ID) {
            @NonNull
            @Override
            public UiOption getUiOption() {
                return super.getChapterUiOption();
            }
        };
        /**
         * Taken from the "page" query parameter; a null URI, or an absent value, leaves
         * ObjectKey.ZERO_ID.
         */
        private final long pageId;
        @NonNull
        private final ChapterUiOption uiOption = new ChapterUiOption();

        @NonNull
        @Override
        public UiOption getUiOption() {
            return getChapterUiOption();
        }

        public ViewState(Uri uri) {
            super(uri);
            if (uri != null) {
                pageId = ObjectUtils.toLong(
                        uri.getQueryParameter(EXTRA_PAGE),
                        ObjectKey.ZERO_ID);
            } else {
                pageId = ObjectKey.ZERO_ID;
            }
        }

        public ViewState(boolean demoMode, long bookId) {
            super(demoMode, bookId);
            this.pageId = ObjectKey.ZERO_ID;
        }

        @NonNull
        public ChapterUiOption getChapterUiOption() {
            return uiOption;
        }

        /**
         * True for the default book id, an INVALID status or a local load failure, including the
         * failure that showErrorPage sets.
         */
        private boolean isInvalid() {
            return EncryptedBook.DEFAULT_ID == getBookId() ||
                    Model.LoadState.INVALID == getStatus() ||
                    Model.LoadState.LOAD_FAILED_LOCAL == getStatus();
        }
    }

    /**
     * Extends SimpleDrawerListener so that the one object serves as both the EventBus subscriber
     * and the drawer listener.
     */
    private class ViewEventSubscriber extends DrawerLayout.SimpleDrawerListener {
        /**
         * Holds at most one deferred event; a newer click overwrites an older one that has not run
         * yet.
         */
        private Runnable pendingAction = null;

        @Override
        public void onDrawerClosed(View drawerView) {
            if (pendingAction != null) {
                pendingAction.run();
            }
            // Cleared after running, so a deferred event fires at most once.
            pendingAction = null;
        }

        @Subscriber(mode = ThreadMode.MAIN)
        private void onPageItemClicked(BookFlagHolder event) {
            // The clicked page's id is saved even when showPage fails. For example, a last id of 3
            // and a click on page 5 store 5 and post PageChangeEvent(3, 5), either at once or
            // after the drawer closes.
            final long oldPageId = state.getChapterUiOption().getLastPageId();
            final long newPageId = event.getBook().getId();
            state.getChapterUiOption().setLastPageId(newPageId);
            ChapterUiOption.saveOption(state);
            showPage(event.getBook());
            if (closeDrawerIfOpen()) {
                this.pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new PageChangeEvent(oldPageId, newPageId));
                    }
                };
            } else {
                EventBus.getDefault().post(new PageChangeEvent(oldPageId, newPageId));
            }
        }

        @Subscriber(mode = ThreadMode.MAIN)
        private void onPageItemMapClicked(BookRef event) {
            final long oldPageId = state.getChapterUiOption().getLastPageId();
            // showPage's return is used here, so a failed show saves and posts the zero id: a last
            // id of 3 becomes PageChangeEvent(3, zero id).
            postPageChanged(oldPageId, showPage(event.getBook()));
        }

        @Subscriber(mode = ThreadMode.MAIN)
        private void onMapLayerItemClicked(@NonNull TrackLayerItem item) {
            // Ignored while the state is invalid, as is the home request below.
            if (state.isInvalid()) {
                return;
            }
            LayerActionHelper.getInstance()
                    .handleTrackLayer(null, BookPagesViewActivity.this, item);
        }

        @Subscriber(mode = ThreadMode.MAIN)
        void onShowHomeRequest(@NonNull Events event) {
            if (state.isInvalid()) {
                return;
            }
            showHomePage();
        }
    }
}
