/*
 * Provides an abstract tabbed editor page for a day. It registers itself on the EventBus from
 * onStart until onStop, and it also registers a tag edit handler once the first successful load
 * has created one. It opens track layers on click, reloads when its own page's document changes,
 * and builds tag attribute editor models. It also sets the toolbar title. Activity results go
 * first to the tag controller. When it handles one, the page's tag entries are collected again and
 * posted as an ObjectTagAction before the result passes to super.
 */
package com.melvario.yomemory.common.book.ui.day;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.ui.LayerActionHelper;
import com.melvario.yomemory.common.book.ui.event.PendingAction;
import com.melvario.yomemory.common.book.ui.tag.TagEditHandler;
import com.melvario.yomemory.common.book.ui.tag.TagPresenter;
import com.melvario.yomemory.common.book.ui.tag.edit.TagAttrEditDetail;
import com.melvario.yomemory.common.book.ui.tag.action.ObjectTagAction;
import com.melvario.yomemory.common.book.ui.track.TrackLayerItem;

import java.util.HashMap;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.model.DynamicObject;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.AbstractModel;
import org.melvario.util.LogUtil;

/**
 * day page editor page
 */
public abstract class DayStructEditorPage<P extends BookPage, C extends BookAccessor, M extends BaseDayPage.EditableDayPage<P>, V extends DayStructEditorView<P, M>>
        extends DayRelatedPage<P, C, M, V>
        implements TagEditHandler.TagEditorProvider, TagPresenter<M, V>, Marker2 {

    /**
     * Null until the first successful load reaches onDayLoaded; onStart and onStop skip it while
     * it is null.
     */
    private TagEditHandler<DayStructEditorPage<P, C, M, V>> tagController;

    /**
     * True between onStart and onStop, so onDayLoaded can tell whether a new handler must be
     * registered at once.
     */
    private boolean started;

    public DayStructEditorPage() {
        setAnimationEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        if (tagController != null) {
            EventBus.getDefault().register(tagController);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        if (tagController != null) {
            EventBus.getDefault().unregister(tagController);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestResult(@NonNull AbstractModel.Request request, int resultCode, Intent data) {
        // A result counts as handled when the tag controller returns non-null. The page's tags
        // are then rebroadcast.
        boolean handled = false;
        if (tagController != null) {
            handled = tagController.onActivityResult(request, resultCode, data) != null;
        }
        if (handled) {
            try {
                // Tag entries are rebuilt from the book config and the model's page; a
                // BookException here ends the method before super sees the result.
                TaggedData route = BookHelper.collectEntries(getBook().getBookConfig(), getModel().getPage());
                EventBus.getDefault().post(new ObjectTagAction(route));
            } catch (BookException e) {
                LogUtil.debug("DayStructEditor.Page", "reload day-tag relation failed", e);
                // If the tags cannot be loaded, the result is not passed on to super.
                return;
            }
        }
        // Reached both when the tag controller did not handle the result and after a successful
        // rebroadcast.
        super.onRequestResult(request, resultCode, data);
    }

    @Override
    protected void onDayLoaded(@NonNull C book) {
        // The first load may finish after onStart has already run, so the new handler is
        // registered here while the page is started. Later onStart and onStop calls register and unregister it.
        if (tagController == null) {
            // Created once; later reloads keep the same handler and its bus registration.
            tagController = new TagEditHandler<>(this);
            if (started) {
                EventBus.getDefault().register(tagController);
            }
        }
    }

    @Subscriber(mode = ThreadMode.MAIN)
    private void onMapLayerItemClicked(@NonNull TrackLayerItem layerItem) {
        LayerActionHelper.getInstance().handleTrackLayerClick(this, layerItem, true);
    }

    @Subscriber(mode = ThreadMode.ASYNC)
    private void onDocumentChanged(@NonNull PendingAction event) {
        // Runs off the main thread; only a change whose action equals this model's page triggers
        // the asynchronous reload.
        if (!event.getAction().equals(getModel().getPage())) {
            return;
        }
        loadDataAsync("onDocumentChanged()");
    }

    @Override
    public TagAttrEditDetail getEditorModel(@NonNull DynamicObject themeObject) {
        M model = getModel();
        // A new empty HashMap is made on each call, while the object cache, photos, route, track
        // options and same-day data come from the shared model.
        return new TagAttrEditDetail(
                false, model.getBookId(), themeObject, model.objectCache,
                new HashMap<>(),
                model.getDocument().getPhotos(),
                model.getRoute(), model.getTrackOptions(), model.getSameDay()
        );
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.setTitle(R.string.ui_day_edit);
        return true;
    }

    /**
     * update title in toolbar
     */
    public void updateToolbarTitle() {
        Toolbar toolbar = getToolbar();
        // Returns quietly when the page has no toolbar; otherwise the title follows the model
        // page's current title.
        if (toolbar == null) {
            return;
        }
        toolbar.setTitle(getModel().getPage().getTitle());
    }
}
