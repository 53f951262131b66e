/*
 * Page listing items that reference an object. It builds a non-editable OwnerDetail, reports EMPTY
 * when no items load, and forwards photo and image click events from the default EventBus to
 * action dispatchers. A nested subscriber is registered in onStart and unregistered in onStop, so
 * events arrive only while the page is started.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.event.PhotoActionDispatcher;
import com.melvario.yomemory.common.book.ui.event.SimpleActionDispatcher;
import com.melvario.yomemory.common.book.ui.tangram.ImageTangram;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoActionEvent;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagPresenter;

import java.lang.ref.WeakReference;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.mvc.Model.LoadState;
import org.melvario.mvc.StatefulModel;

public class TagReferencePage extends TagObjectPage implements TagPresenter {

  /**
   * Created once per page, so the same instance is registered and unregistered on every start and
   * stop.
   */
  private final EventSubscriber subscriber = new EventSubscriber(this);

  @Override
  @NonNull
  public StatefulModel createModel(Uri data) {
    return buildDataUri(data);
  }

  @Override
  public TagReferenceListPresenter createMvcView() {
    return createReferencePresenter();
  }

  @NonNull
  @Override
  public String getPageName() {
    return "TagReference";
  }

  @NonNull
  @Override
  public MutableObjectHolder<?> getObject() {
    return ((OwnerDetail) getModel()).getObject();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered after super.onStart(), and removed in onStop after super.onStop().
    EventBus.getDefault().register(subscriber);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(subscriber);
  }

  @Override
  protected LoadState checkStatus(@NonNull final BookAccessor book) {
    final OwnerDetail model = (OwnerDetail) getModel();
    book.getBookConfig();
    // The item count alone decides the state: more than zero gives NORMAL, and otherwise EMPTY.
    final int count = new TagDetailLoader().loadItems(model);
    return (count > 0 ? LoadState.NORMAL : LoadState.EMPTY);
  }

  @NonNull
  public OwnerDetail buildDataUri(Uri data) {
    return OwnerDetail.create(false, data, TagCache.forController(this));
  }

  public TagReferenceListPresenter createReferencePresenter() {
    return new TagReferenceListPresenter(this);
  }

  private static class EventSubscriber {

    /**
     * Held as a weak reference so that the subscriber does not itself keep the page reachable.
     */
    private final WeakReference<TagReferencePage> pageRef;
    private final PhotoActionDispatcher<TagReferencePage> photoHandler;
    private final SimpleActionDispatcher<TagReferencePage> imageHandler;

    EventSubscriber(@NonNull final TagReferencePage page) {
      this.pageRef = new WeakReference<>(page);
      this.photoHandler = new PhotoActionDispatcher<>(page);
      this.imageHandler = new SimpleActionDispatcher<>(page);
    }

    /**
     * Delivered on the main thread; the parameter type selects the event variant, here Plain
     * events, which open the item.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    private void onPhotoClick(@NonNull PhotoActionEvent.Plain event) {
      this.photoHandler.onOpen(event);
    }

    @Subscriber(mode = ThreadMode.MAIN)
    private void onPhotoTagClick(@NonNull PhotoActionEvent.Labelled event) {
      this.photoHandler.onSelect(event);
    }

    @Subscriber(mode = ThreadMode.MAIN)
    public void onPhotoDescClick(@NonNull PhotoActionEvent.Basic event) {
      // Basic events are routed to onShow in the photo dispatcher.
      this.photoHandler.onShow(event);
    }

    @Subscriber(mode = ThreadMode.MAIN)
    public void onImageClick(@NonNull ImageTangram.ClickTangram event) {
      // Image clicks go to the simple dispatcher, separate from the photo events.
      this.imageHandler.onOpen(event);
    }

  }
}
