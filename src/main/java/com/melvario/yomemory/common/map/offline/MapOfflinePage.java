/*
 * Generic base for one provider's offline-map list page, parameterised by key, progress, item,
 * model and presenter types. loadData seeds the model's book filter, has the model's
 * MapOfflineManager load its entries if it has not yet done so, and sets the model to EMPTY or
 * NORMAL. Subclasses report download actions through the post methods. Each posts an event on the
 * EventBus tagged with the provider code, updates the item's progress data and redraws its row.
 * The toolbar's book-filter action changes this page's filter only.
 */
package com.melvario.yomemory.common.map.offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.ui.book.BookStatusType;
import com.melvario.yomemory.common.book.ui.filter.BookSelection;
import com.melvario.yomemory.common.map.offline.service.Event;

import org.simple.eventbus.EventBus;
import org.melvario.model.Entity;
import org.melvario.mvc.Model;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.model.DrawableFactory;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;

public abstract class MapOfflinePage<
        ID, U extends DownloadProgress,
        D extends MapOfflineItem<ID, U>,
        M extends MapOfflinePageBase<ID, U, D>,
        V extends MapOfflineListPresenter<ID, U, D, M>
        >
        extends YomController<M, V> {

    /**
     * Request-code tag for the book picker, built from the subclass's page name during field
     * initialization.
     */
    private final String pickBookTag = getPageName() + ".PickBook";

    protected boolean reloadPending = false;

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        setupToolbar();
        return true;
    }

    protected void setupToolbar() {
        Toolbar toolbar = getToolbar();
        if (toolbar == null)
            return;
        toolbar.getMenu().clear();
        // The title is R.string.ui_map_offline_data_for formatted with the manager's provider
        // name.
        String title = DrawableFactory.resolve(getModel().getMapOfflineManager().getKey().getNameDesc());
        toolbar.setTitle(getActivity().getResources().getString(R.string.ui_map_offline_data_for, title));
        toolbar.inflateMenu(R.menu.map_offline_data);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int i = item.getItemId();
                if (R.id.menu_book_filter == i)
                    scheduleEvent();

                return false;
            }
        });
    }

    @Override
    protected void loadData() {
        final M model = getModel();
        BookSelection selection = model.getBookFilter();
        // The filter is seeded only while empty, so an earlier selection survives reloads. The
        // model's book gid, when set, becomes the initial selection before all stored books are
        // added.
        if (selection.isEmpty()) {
            if (Entity.DEFAULT_ID.longValue() != model.getBookGid())
                selection.setSelectedIds(new long[]{model.getBookGid()});
            selection.addBookList(BookFactory.Store.listAllBooks());
        }
        final MapOfflineManager<ID, U, D> manager = model.getMapOfflineManager();
        // Books are loaded into the manager only when it has not loaded them yet.
        if (!manager.isLoaded())
            manager.loadFromBooks();
        // EMPTY when the manager has no entries after loading, otherwise NORMAL.
        if (manager.getItems().isEmpty()) {
            model.setStatus(Model.LoadState.EMPTY);
        } else {
            model.setStatus(Model.LoadState.NORMAL);
        }
        notifyChange("loadData");
    }

    @NonNull
    private String getEventTag() {
        return getModel()
                .getMapOfflineManager()
                .getKey().getCode();
    }

    protected final void notifyItem(@Nullable D item) {
        V presenter = getControllerView();
        // Does nothing when no presenter is attached or the item is null.
        if (presenter == null)
            return;
        if (item != null)
            presenter.refreshItem(item);
    }

    @Nullable
    protected final U findItem(ID key) {
        return getModel()
                .getMapOfflineManager()
                .findInfo(key);
    }

    protected void postStartEvent(@NonNull D item) {
        EventBus.getDefault().post(new Event.BeginEvent(item.getKey()), getEventTag());
        // After posting, the item takes whatever progress the manager now holds for its key,
        // possibly null, and its row is redrawn.
        item.setData(findItem(item.getKey()));
        notifyItem(item);
    }

    protected void postFinishEvent(@NonNull D item) {
        // Posts a PauseEvent, then refreshes the item's data the same way postStartEvent does.
        EventBus.getDefault().post(new Event.PauseEvent(item.getKey()), getEventTag());
        item.setData(findItem(item.getKey()));
        notifyItem(item);
    }

    protected void postRemoveEvent(@NonNull D item) {
        EventBus.getDefault().post(new Event.RemoveEvent(item.getKey()), getEventTag());
        // Removal sets the item's data to null directly instead of asking the manager.
        item.setData(null);
        notifyItem(item);
    }

    private void scheduleEvent() {
        final M model = getModel();
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.ui_book_pick));
        args.putString("status", BookStatusType.NORMAL.name());
        args.putString("old_value", ObjectUtils.Joiner.join(",", model.getBookFilter().getSelectedIds()));
        FragmentFactory.startPageIntent(this, getHostActivity(), "book_pick",
                args, Intent.ACTION_EDIT, createRequestCode(pickBookTag,
                        new ActivityResultHandler.AsyncResultHandler() {
                            @Override
                            protected void onValueSelected(@NonNull final String value) {
                                // An empty pick shows a hint and keeps the current selection.
                                if (ObjectUtils.isEmpty((CharSequence) value)) {
                                    UiUtil.showToast(R.string.client_search_book_count_zero_hint);
                                    return;
                                }
                                model.getBookFilter().setSelectedIds(ObjectUtils.Joiner.parseLongs(value));
                                // Only this page's model is updated and marked changed.
                                model.markChanged(-1);
                                notifyChange("pickBook");
                            }
                        }));
    }
}
