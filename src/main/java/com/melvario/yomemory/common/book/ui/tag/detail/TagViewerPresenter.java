/*
 * Builds and drives the tab pager of the tag viewer from a TagDetailFlingModel. On each model
 * event in NORMAL state it marks the model shown and creates the pager adapter once. It then wires
 * the tabs and optional swipe-to-fling, and rebuilds the toolbar. The adapter's createPages builds
 * pages in a fixed order: the document page, the same-date page, the attributes page when track
 * data is short (followed by a folded reference page or a photo page), then the rating, track
 * statistics and map pages. It skips any page that its factory declines to build.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.ui.BookPageFactory;
import com.melvario.yomemory.common.book.ui.tag.detail.OwnerDetail.PlainOwnerDetail;
import com.melvario.yomemory.common.ui.TabPagerController;
import com.melvario.yomemory.common.util.SwipeUtil;
import com.melvario.yomemory.v3.book.page.BookContext;
import com.melvario.yomemory.v3.book.page.BookInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.mvc.Model.BaseEvent;
import org.melvario.mvc.Model.LoadState;
import org.melvario.ui.ControllerLauncher;
import org.melvario.ui.MvcPagerAdapter;
import org.melvario.ui.YoViewPager;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

/**
 * Presents the tab pages of a tag viewer.
 */
public class TagViewerPresenter extends TabPagerController<TagDetailFlingModel> {

    /**
     * Null until the first NORMAL event, so createAdapter returns null if it is called before
     * then.
     */
    private TagViewerPagerAdapter pagerAdapter;

    @Override
    protected MvcPagerAdapter createAdapter() {
        return getPagerAdapter();
    }

    /**
     * @param page fragment of the page.
     */
    public TagViewerPresenter(@NonNull TagViewerPage page) {
        super(page);
    }

    protected TagViewerPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    @Override
    public void onModelEvent(final BaseEvent event) {
        final TagViewerPage fragment = (TagViewerPage) getOwner();
        if (fragment == null) {
            return;
        }
        final TagDetailFlingModel model = getModel();

        // Events that arrive before the model reaches NORMAL are ignored, leaving the pager
        // untouched.
        if (LoadState.NORMAL != model.getStatus()) {
            return;
        }
        // The model is marked shown and its changes are cleared on every NORMAL event, even when
        // the adapter already exists.
        model.markShown();
        model.clearChanges();
        // The adapter, tabs and swipe wiring are set up only once; later events only rebuild the
        // toolbar.
        if (null == pagerAdapter) {
            pagerAdapter = new TagViewerPagerAdapter(fragment);
            final YoViewPager pager = getPager();
            final TabLayout tabs = getTabLayout();
            pager.setAdapter(pagerAdapter);
            pager.setSwipeEnabled(true);
            // The offscreen limit equals the page count, so the pager keeps every page alive
            // instead of recreating them.
            pager.setOffscreenPageLimit(pagerAdapter.getCount());
            tabs.setupWithViewPager(pager);
            // Swipes are forwarded to the fragment as position events only when the fling plug
            // holds a request.
            if (null != model.getFlingToBorderModelPlug().getRequest()) {
                SwipeUtil.bindSwipeToPager(pager, new SwipeUtil.SwipeListener() {
                    @Override
                    public void onSwipe(final int position) {
                        fragment.postEvent(position);
                    }
                });
            }
            // With one page or none, the tab strip is hidden.
            if (pagerAdapter.getCount() <= 1) {
                tabs.setVisibility(View.GONE);
            }
        }
        fragment.rebuildToolbar();
    }

    private class TagViewerPagerAdapter extends MvcPagerAdapter {

        TagViewerPagerAdapter(@NonNull TagViewerPage fragment) {
            super(fragment.getActivity(), fragment.getChildFragmentManager());
        }

        @NonNull
        @Override
        protected List<ControllerLauncher> createPages() {
            final List<ControllerLauncher> list = new ArrayList<>(2);

            //noinspection ConstantConditions
            if (null == TagViewerPresenter.this.getOwner()) {
                // No owner means there is no host for the pages, so no pages are built.
                return list;
            }

            final TagDetailFlingModel model = TagViewerPresenter.this.getModel();
            // getObject throws IllegalStateException if the model has no object.
            final DynamicObject object = model.getObject();

            final ControllerLauncher docPage = BookPageFactory.createControllerPage(
                    TagViewerPresenter.this, Message2.ofResId(R.string.doc_view_title), model.getBook(),
                    object, model.getDocument(), false);

            if (null != docPage) {
                list.add(docPage);
            }
            // Owner objects from all classes are flattened into one list so they can be counted
            // together with the photos.
            final List<DynamicObject> classOwner = CollectionUtils.flatten(model.getYobjectOwner());
            final List<PhotoBookItem> photoOwner = model.getPhotoOwner();
            // Five or more owners in total are folded out of the attributes page. Example: three
            // objects and two photos give 5, so the attributes page gets no owners and a separate
            // reference page shows all of them. Three objects and one photo give 4, so they stay
            // on the attributes page.
            final boolean foldPage = classOwner.size() + photoOwner.size() >= 5;

            // The same-date page, when added, comes right after the document page.
            addAttributePage(model, list);

            // The attributes page and the owner pages after it are built only when the track data
            // has at most two entries.
            if (model.getTrackOptions().getData().length <= 2) {
                final ControllerLauncher.Builder builder
                        = new ControllerLauncher.Builder();
                builder.setArgumentsById(R.string.tag_detail_attributes);
                builder.setControllerClass(TagAndOwnerPage.class);
                PlainOwnerDetail ownerModel;
                ownerModel = new PlainOwnerDetail(true, model.getBookId(),
                        model.getObject(), model.getTagCache(),
                        foldPage ? new ArrayList<DynamicObject>() : classOwner,
                        foldPage ? null : photoOwner,
                        null, null, null
                );
                builder.setModelWithMode(ownerModel, LoadState.NORMAL);
                list.add(builder.build(TagViewerPresenter.this));

                if (foldPage) {
                    final ControllerLauncher.Builder refBuilder
                            = new ControllerLauncher.Builder();
                    refBuilder.setArgumentsWithParams(R.string.tag_detail_reference,
                            DrawableFactory.resolve(object.getObject().getEntity().getNameDesc()));
                    refBuilder.setControllerClass(TagReferencePage.class);
                    refBuilder.setModelWithMode(new PlainOwnerDetail(true, model.getBookId(),
                            model.getObject(), model.objectCache, classOwner, photoOwner, null, null, null
                    ), LoadState.NORMAL);
                    list.add(refBuilder.build(TagViewerPresenter.this));
                } else if (!CollectionUtils.isEmpty(photoOwner)) {
                    // Without folding, a non-empty photo list also gets its own photo page, which
                    // carries no class owners.
                    final ControllerLauncher.Builder phoBuilder
                            = new ControllerLauncher.Builder();
                    phoBuilder.setArgumentsById(R.string.tag_detail_photo);
                    phoBuilder.setControllerClass(TagPhotoOwnerPage.class);
                    phoBuilder.setModelWithMode(new PlainOwnerDetail(true, model.getBookId(),
                            model.getObject(), model.getTagCache(), new ArrayList<DynamicObject>(), photoOwner,
                            null, null, null
                    ), LoadState.NORMAL);
                    list.add(phoBuilder.build(TagViewerPresenter.this));
                }
            }

            // Rating, track statistics and map pages follow; each is skipped if its factory
            // returns null.
            addDocPage(model, list);
            addStatPage(model, list);
            addMapPage(model, list);
            return list;
        }

        private boolean addAttributePage(@NonNull TagDetailFlingModel model, @NonNull List<ControllerLauncher> list) {
            // the same-date page needs book version 3 or later
            if (model.getBook().getStore().getOwner().getId() < 3) {
                return false;
            }

            // The book is cast to BookContext to reach its page store and book info.
            final BookContext context = ((BookContext) model.getBook());
            final BookInfo bookInfo = context.getPageStoreV3().getInfo();
            // The page is offered only when the book info has a parent and its app type loosely
            // equals this tag's type, and only when some same-day list is non-empty. It returns
            // true only when the page was added.
            if (bookInfo != null && bookInfo.parent != null
                    && ObjectUtils.equalsLoosely(model.getType(), bookInfo.appInfo.getType())) {
                if (CollectionUtils.isAllEmpty(model.getSameDay().getSameDayObjects())) {
                    return false;
                }
                final ControllerLauncher.Builder builder
                        = new ControllerLauncher.Builder();
                builder.setArgumentsById(R.string.same_date_title);
                builder.setControllerClass(SameDateViewerPage.class);
                builder.setModelWithMode(new PlainOwnerDetail(true, model.getBookId(),
                        model.getObject(), model.objectCache, new HashMap(),
                        null, null, null, model.getSameDay()
                ), LoadState.NORMAL);
                list.add(builder.build(TagViewerPresenter.this));
                return true;
            }
            return false;
        }

        private void addDocPage(@NonNull TagDetailFlingModel model, @NonNull List<ControllerLauncher> list) {
            // createRatingPage may decline by returning null, in which case no page is added.
            final ControllerLauncher openPage = BookPageFactory.createRatingPage(
                    TagViewerPresenter.this, model.getBook(), model.objectCache, model.getObject(), false);
            if (null == openPage) {
                return;
            }
            list.add(openPage);
        }

        private void addStatPage(@NonNull TagDetailFlingModel model, @NonNull List<ControllerLauncher> list) {
            final ControllerLauncher openPage = BookPageFactory.createTrackStatPage(TagViewerPresenter.this,
                    Message2.ofResId(R.string.day_attribute_stat),
                    model.getTrackOptions()
            );
            if (null == openPage) {
                return;
            }
            list.add(openPage);
        }

        private void addMapPage(@NonNull TagDetailFlingModel model, @NonNull List<ControllerLauncher> list) {
            // Same-day entries are gathered key by key into a fresh map, so the map page gets a
            // separate map rather than the model's own.
            final HashMap sameDay = new HashMap<>();
            for (Map.Entry entry : model.getSameDay().getSameDayObjects().entrySet()) {
                CollectionUtils.addAllToList(sameDay, entry.getKey(), (Collection) entry.getValue());
            }

            final DocumentBook document = model.getDocument();
            // The model itself fills two provider arguments, and photos are passed only when a
            // document is loaded.
            final ControllerLauncher openPage = BookPageFactory.createMapPage(TagViewerPresenter.this,
                    model.getObject(), Message2.ofResId(R.string.ui_map),
                    model.getBook(), model.getTagCache(),
                    model.getLocation(), model, model,
                    document == null ? null : document.getPhotos(),
                    sameDay
            );
            if (null == openPage) {
                return;
            }
            list.add(openPage);
        }
    }
}
