/*
 * Connects a page's PickModel to the book picker screen and to the tag filter config. ensureLoaded
 * fills the selection with all stored books, then either loads the tag config through
 * loadFromCache or rebuilds the per-tag icons. openPicker sends the current selected ids to the
 * "book_pick" page and applies the returned ids through refreshAfterPick. Config loading goes
 * through loadConfig, which parses under a write lock and moves the work to a new thread when
 * called on the main looper. After parsing it rebuilds the tag icons and posts a success event.
 * Load failures come back through FilterBookCallback and post a failure event.
 */
package com.melvario.yomemory.common.book.ui.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.app.TagFilterRequest;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.style.TagShowConfig;
import com.melvario.yomemory.common.book.ui.book.BookStatusType;
import com.melvario.yomemory.common.book.ui.tag.node.FlipMode;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickSession;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.tag.pick.TagPickUtil;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.task.AsyncJob;
import com.melvario.yomemory.common.b.cache.ServerResponse;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.YoClass;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.mvc.Named;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class MultiBookFilterPage<M extends PageBase & PickSource, C extends YomController<M, ? extends FragmentView<M>>>
        extends PickPageBase<M, C>
        implements PickListener, Named {

    /**
     * Built from the controller name so that each controller registers its own request code for
     * the picker result.
     */
    private final String pickKey;

    /**
     * Tracks the load status (NORMAL, LOADING, LOAD_FAILED_NET) that this page reports.
     */
    public TagPickSession state = new TagPickSession();
    /**
     * Receives the asynchronous outcome of the tag filter request started in loadFromCache.
     */
    private MultiBookFilterPage<M, C>.FilterBookCallback loadCallback = new FilterBookCallback();
    /**
     * Guards tagModel.load in loadConfig; a ReentrantReadWriteLock lets the same thread take the
     * write lock again when the runnable runs inline.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    public <F extends PickHost & PickListenerProvider>
    MultiBookFilterPage(@NonNull C controller, @NonNull F host) {
        super(controller, host);
        pickKey = controller.getName() + ".PickBook";
    }

    @NonNull
    @Override
    public final String getName() {
        return "MultiBookFilterPagePlug";
    }

    /**
     * Returns false only when the tag config is not yet available and loading had to be started;
     * true means the tag icons have been rebuilt.
     */
    public boolean ensureLoaded() {
        final M page = controller.getControllerModel();
        final PickModel pickState = page.getPickState();

        // The selection is seeded only once; a non-empty selection is left alone so the user's
        // earlier picks stay in place.
        if (pickState.getSelection().isEmpty()) {
            List<EncryptedBook> bookList = BookFactory.Store.listAllBooks();
            pickState.getSelection().addBookList(bookList);
        }

        final TagPickModel filter = pickState.getTagFilter();

        if (!filter.isLoaded()) {
            return loadFromCache();
        }

        rebuildTagItems();

        return true;
    }

    public void openPicker() {

        final C controller = this.controller;
        final FragmentActivity context = controller.getHostActivity();

        final Bundle b = new Bundle();
        b.putString("title", controller.getString(R.string.ui_book_pick));
        b.putString("status", BookStatusType.NORMAL.name());
        // The current selection is passed as a comma-joined id list, for example "3,5,9".
        b.putString("old_value", ObjectUtils.Joiner.join(",", controller.getControllerModel().getPickState().getSelection().getSelectedIds()));

        FragmentFactory.startPageIntent(controller, context, "book_pick", b, Intent.ACTION_EDIT, controller.createRequestCode(pickKey, new ActivityResultCallback.AsyncResultCallback() {
            @Override
            public void onActivityResult(int resultCode, @Nullable Intent data) {
                // Only RESULT_OK is handled; any other result code leaves the selection unchanged.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data == null) {
                            return;
                        }
                        final String newValue = data.getStringExtra("new_value");
                        // An empty returned list is refused with a toast, so the selection can
                        // never be cleared through the picker.
                        if (ObjectUtils.isEmpty(newValue)) {
                            UiUtil.showToast(R.string.client_search_book_count_zero_hint);
                        } else {
                            (controller.getControllerModel()).getPickState().getSelection().setSelectedIds(ObjectUtils.Joiner.parseLongs(newValue));
                            refreshAfterPick();
                        }
                        break;
                }
            }
        }));
    }

    /**
     * Raises two change flags on the page model and then notifies the host's listener. The cast is
     * safe for hosts passed to this class's constructor, whose bound requires
     * PickListenerProvider.
     */
    void refreshAfterPick() {
        final M page = controller.getControllerModel();
        page.markChanged(262144);
        page.markChanged(512);
        ((PickListenerProvider) host).getListener().onChanged();
    }

    /**
     * When the config is already loaded it only sets the status to NORMAL. Otherwise a non-null
     * request result is applied right away. A null result sets LOADING and returns false, and
     * loadCallback's handlers later report success or failure.
     */
    public boolean loadFromCache() {
        final M page = controller.getControllerModel();
        final PickModel pickState = page.getPickState();

        if (pickState.getTagFilter().isLoaded()) {
            state.setStatus(Model.LoadState.NORMAL);
            return true;
        }

        TagFilterRequest.TagFilterResult result = new TagFilterRequest().request(true, false, false, loadCallback);

        if (result != null) {
            onBookLoaded(result.getData());
            state.setStatus(Model.LoadState.NORMAL);
            return true;
        } else {
            state.setStatus(Model.LoadState.LOADING);
            return false;
        }
    }

    /**
     * Sets the network failure status, raises the same 256 flag that dismissProgress uses, and
     * posts an event named after the controller and this plug.
     */
    private void onLoadFailed() {
        final M page = controller.getControllerModel();

        state.setStatus(Model.LoadState.LOAD_FAILED_NET);
        page.markChanged(256);
        controller.postModelChange(new Model.BaseEvent(controller.getName() + "." + getName() + ".onLoadTagFilterConfigFailed()"));
    }

    protected void onBookLoaded(@NonNull TagShowConfig config) {
        loadConfig(config, false);
    }

    /**
     * Returns at once if the tag model is already loaded. On the main looper the runnable runs on
     * a new thread, which blocks on the write lock until this call's finally releases it. Off the
     * main looper it runs inline while the lock is still held. In both cases the icons are rebuilt
     * and the success event is posted after tagModel.load completes.
     */
    protected final void loadConfig(@NonNull final TagShowConfig config, final boolean forceReload) {
        final M source = controller.getControllerModel();

        lock.writeLock().lock();
        try {
            final TagPickModel tagModel = source.getPickState().getTagFilter();
            if (tagModel.isLoaded()) {
                return;
            }

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    lock.writeLock().lock();
                    try {
                        tagModel.load(config, forceReload, source.getTagPicker());
                    } finally {
                        lock.writeLock().unlock();
                    }
                    source.getSelectedTag();
                    rebuildTagItems();
                    controller.postModelChange(new Model.BaseEvent(controller.getName() + '.' + getName() + ".onLoadTagFilterConfigSuccess()"));
                }
            };

            // keep the config parsing off the UI thread
            if (Looper.getMainLooper() == Looper.myLooper()) {
                new Thread(runnable).start();
            } else {
                runnable.run();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Sets the status to NORMAL first, then returns early without dismissing progress if the host
     * activity is gone. Each Node tag gets a list with one icon per book that can render it, and
     * the list is stored under the tag's code.
     */
    private void rebuildTagItems() {

        final M source = controller.getControllerModel();

        state.setStatus(Model.LoadState.NORMAL);

        final TagPickModel tagModel = source.getPickState().getTagFilter();

        final FragmentActivity context = controller.getHostActivity();

        if (context == null) {
            return;
        }

        final boolean flipperEnabled = FlipMode.isFlipperEnabled();

        // refresh icons of tag type nodes

        final List<EncryptedBook> bookEntityList = BookFactory.Store.listAllBooks();

        // newest books (highest id) first
        Collections.sort(bookEntityList, new Comparator() {
            // Sorts by descending sequence: sequences 2, 9, 5 end up ordered 9, 5, 2.
            public int compare(Object o1, Object o2) {
                EncryptedBook first = (EncryptedBook) o1;
                EncryptedBook second = (EncryptedBook) o2;
                return this.compareBooks(first, second);
            }

            public int compareBooks(EncryptedBook first, EncryptedBook second) {
                long diff = first.getSequence() - second.getSequence();
                return diff > 0L ? -1 : (diff == 0L ? 0 : 1);
            }
        });

        // Caches accessors so each book's context is built only once across all tags.
        final Map<EncryptedBook, BookAccessor> accessorMap = new HashMap<>();

        for (TagTypeShowNode tag : tagModel.getTags()) {

            if (!(tag instanceof TagTypeShowNode.Node)) {
                continue;
            }

            final TagTypeShowNode.Node node = (TagTypeShowNode.Node) tag;
            final List<DrawableDescriptor> showIcons = new ArrayList<>();

            bookLoop:
            for (EncryptedBook book : bookEntityList) {

                BookAccessor accessor = accessorMap.get(book);

                if (accessor == null) {
                    try {
                        accessor = BookFactory.getBookContext(book);
                    } catch (Exception e) {
                        // Books whose context cannot be built are skipped for this tag and retried
                        // for the next, since nothing is cached for them.
                        continue;
                    }
                    accessorMap.put(book, accessor);
                }

                // A NULL source renders with the app_welcome fallback for every book; other
                // sources skip books whose root node lacks the tag's class.
                if (YoClass.NULL == node.getSource()) {
                    final DrawableDescriptor icon = TagPickUtil.renderTagMarker(context, accessor, YoClass.NULL,
                            RendererType.MARKER,
                            DrawableDescriptor.fromResource(R.drawable.app_welcome));

                    showIcons.add(icon);
                } else {

                    final YoClass clazz = accessor.getRootNode().findClass(new String[]{node.getSource().getCode()});
                    if (clazz == null) {
                        continue bookLoop;
                    }

                    final DrawableDescriptor icon = TagPickUtil.renderTagMarker(context, accessor, clazz,
                            RendererType.MARKER,
                            DrawableDescriptor.fromResource(R.drawable.app_empty));

                    showIcons.add(icon);
                }

                // With the flipper enabled, only the first book that produced an icon is used, so
                // the list holds at most one entry.
                if (flipperEnabled) {
                    break;
                }
            }

            tagModel.addTagIcon(node.getSource().getCode(), showIcons);


        }

        dismissProgress();

    }

    /**
     * Overridable hook called at the end of a successful icon rebuild.
     */
    protected void dismissProgress() {
        ((PageBase) controller.getControllerModel()).markChanged(256);
    }

    /**
     * Success applies the config like a direct result; isDataValid and handleEmpty both lead to
     * onLoadFailed. Each handler returns true.
     */
    private class FilterBookCallback extends AsyncJob<TagFilterRequest.TagFilterResult, TagShowConfig> {

        @Override
        public Class<TagFilterRequest.TagFilterResult> getResultClass() {
            return TagFilterRequest.TagFilterResult.class;
        }

        @Nullable
        @Override
        public TagShowConfig parse(@NonNull TagFilterRequest.TagFilterResult result) {
            return result.getData();
        }

        @Override
        public boolean isDataValid(@Nullable ServerResponse response) {
            return handleEmpty();
        }

        @Override
        public boolean isResultValid(@NonNull TagShowConfig tagShowConfig) {
            // Goes through loadConfig, so the config may be parsed on a new thread.
            onBookLoaded(tagShowConfig);
            return true;
        }

        @Override
        public boolean handleEmpty() {
            onLoadFailed();
            return true;
        }

    }
}
