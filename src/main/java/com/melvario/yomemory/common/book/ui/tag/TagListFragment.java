/*
 * Controls a view that lists the tags attached to one object and turns user actions into event-bus
 * messages. It builds a TagListModel and a TagListPresenter, and it gets book access from its
 * TagPresenter owner. While the view exists, it registers a subscriber that holds it only weakly.
 * Outgoing actions (pick mode, single tag selection, attribute edit, editor request) are posted
 * only once the model holds an entity, except the editor request, which needs only the controller.
 * Incoming ObjectTagAction events for the same object replace the model's entity, and the model
 * marks itself changed.
 */
package com.melvario.yomemory.common.book.ui.tag;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookHolder;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.ui.tag.action.ObjectTagAction;
import com.melvario.yomemory.common.book.ui.tag.action.TagAttributeAdd;
import com.melvario.yomemory.common.book.ui.tag.action.TagClear;
import com.melvario.yomemory.common.book.ui.tag.action.TagOpen;
import com.melvario.yomemory.common.book.ui.tag.action.TagPlain;
import com.melvario.yomemory.common.book.ui.tag.action.TagSingle;
import com.melvario.yomemory.common.ui.pick.PickMode;

import java.lang.ref.WeakReference;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.mvc.ViewController;

public class TagListFragment<T extends MutableObjectHolder>
        extends ViewController
        implements BookHolder {

    @NonNull
    protected TagListModel<T> createModel() {
        return new TagListModel<>();
    }

    public TagListFragment(@NonNull final TagPresenter ctrl, final int viewportLayoutId) {
        super(ctrl, viewportLayoutId);
    }

    @Override
    public long getBookId() {
        final TagPresenter p = getController();
        // With no owning controller the book cannot be reached, so a BookException carrying the
        // default book id is thrown instead of returning a value.
        if (p == null) {
            throw new BookException(EncryptedBook.DEFAULT_ID, "open book failed");
        }
        return p.getBookId();
    }

    @NonNull
    @Override
    public BookAccessor getBook() {
        final TagPresenter p = getController();
        if (p == null) {
            throw new BookException(EncryptedBook.DEFAULT_ID, "open book failed");
        }
        return p.getBook();
    }

    @NonNull
    @Override
    public String getName() {
        return "TagListTangram";
    }

    @Override
    public TagListPresenter<T> createMvcView() {
        return new TagListPresenter<>(this);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public TagListModel<T> getTagListModel() {
        return (TagListModel<T>) getModel();
    }

    /**
     * Created together with the fragment, but it receives events only between initView and
     * destroyView, where it is registered with and unregistered from the default bus.
     */
    private final TagSubscriber<T> subscriber = new TagSubscriber<>(this);

    @Override
    public void destroyView() {
        EventBus.getDefault().unregister(subscriber);
        super.destroyView();
    }

    @Override
    public void initView(final Bundle data) {
        super.initView(data);
        EventBus.getDefault().register(subscriber);
    }

    @Nullable
    public TagPresenter getController() {
        final Object ctrl = getOwner();
        // Any non-null owner is cast to TagPresenter; an owner of another type throws
        // ClassCastException.
        return ctrl == null ? null : (TagPresenter) ctrl;
    }

    void postPickMode(@NonNull final PickMode pickMode) {
        final TagListModel<T> m = (TagListModel<T>) getModel();
        final TaggedData<T> entity = m.getEntity();
        if (entity == null) {
            return;
        }
        // NEW posts TagClear, PICK_ADD and EDIT post TagPlain, and any other mode, such as VIEW,
        // posts nothing.
        if (PickMode.NEW == pickMode) {
            EventBus.getDefault().post(new TagClear(entity.getData()));
        } else if (PickMode.PICK_ADD == pickMode || PickMode.EDIT == pickMode) {
            EventBus.getDefault().post(new TagPlain(entity.getData()));
        }
    }

    void postTagSelected(@NonNull final DynamicObject tag) {
        final TagListModel<T> m = (TagListModel<T>) getModel();
        final TaggedData<T> entity = m.getEntity();
        if (entity == null) {
            return;
        }
        EventBus.getDefault().post(new TagSingle(entity.getData(), tag));
    }

    void postTagAttrEdit(@NonNull final DynamicObject tag, @NonNull final AttributeDefinition attr,
            final String attrValue) {
        final TagListModel<T> m = (TagListModel<T>) getModel();
        final TaggedData<T> entity = m.getEntity();
        if (entity == null) {
            return;
        }
        EventBus.getDefault().post(new TagAttributeAdd(entity.getData(), tag, attr, attrValue));
    }

    void openTagEditor(@NonNull final DynamicObject tag) {
        final TagPresenter p = getController();
        final Activity act = getActivity();
        if (act == null) {
            return;
        }
        // The controller is passed as the Fragment argument only when it is a Fragment; otherwise,
        // including when there is no controller, null is passed.
        BookNavigator.startBookActivity(Fragment.class.isInstance(p) ? (Fragment) p : null, act,
                getBook(), tag, false, 0);
    }

    void postTagEditRequest(@NonNull final DynamicObject tag) {
        final TagPresenter p = getController();
        if (p == null) {
            return;
        }
        // TagEditHandler.requestEditTag subscribes to TagOpen on the main thread and launches the
        // editor for the tag.
        EventBus.getDefault().post(new TagOpen(p.getObject(), tag));
    }

    private static class TagSubscriber<T extends MutableObjectHolder> {

        /**
         * Held weakly so that registration on the bus does not keep the fragment reachable.
         */
        private WeakReference<TagListFragment<T>> ownerRef;

        TagSubscriber(final TagListFragment<T> owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Nullable
        public TagListFragment<T> getOwner() {
            return ownerRef.get();
        }

        @SuppressWarnings("unused")
        @Subscriber(mode = ThreadMode.MAIN)
        public void onObjectTagEditSuccess(@NonNull final ObjectTagAction<T> event) {
            final TagListFragment<T> owner = getOwner();
            if (owner == null) {
                return;
            }
            final TagPresenter p = owner.getController();
            if (p == null) {
                return;
            }
            // Events for other objects are ignored; only an entity whose data equals the
            // controller's object replaces the model's entity.
            if (!p.getObject().equals(event.getObjectTagEntity().getData())) {
                return;
            }
            final TagListModel<T> m1 = (TagListModel<T>) owner.getModel();
            // setEntity marks TAG_ENTITY_CHANGED_TAG, so views that observe the model see the new
            // tag list.
            m1.setEntity(event.getObjectTagEntity());
            owner.clearListener();
        }
    }
}
