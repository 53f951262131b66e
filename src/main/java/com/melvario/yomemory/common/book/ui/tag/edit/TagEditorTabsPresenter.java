/*
 * Sets up the tabbed editor of a tag once its TagAttrEditDetail model reaches the NORMAL state.
 * The inner pager adapter builds the tabs in a fixed order: document edit, attributes, an optional
 * same-date tab, references and rating. Position and route tabs follow, and they appear only when
 * the object's class carries those addons. The attributes and references tabs get their own copies
 * of the model, while the other tabs get new models built from its values.
 */
package com.melvario.yomemory.common.book.ui.tag.edit;

import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.RouteAddon;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.BookPageFactory;
import com.melvario.yomemory.common.book.ui.position.BookPositionPage;
import com.melvario.yomemory.common.book.ui.position.YoPositionEditorPage;
import com.melvario.yomemory.common.book.ui.route.RouteTagModel;
import com.melvario.yomemory.common.book.ui.route.YoRouteEditorPage;
import com.melvario.yomemory.common.book.ui.tag.detail.OwnerDetail;
import com.melvario.yomemory.common.book.ui.tag.detail.SameDateEditorPage;
import com.melvario.yomemory.common.book.ui.tag.detail.TagReferencePage;
import com.melvario.yomemory.common.ui.TabPagerController;
import com.melvario.yomemory.common.util.UrlUtil;
import com.melvario.yomemory.v3.book.page.BookContext;
import com.melvario.yomemory.v3.book.page.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.melvario.location.Position3D;
import org.melvario.location.PositionAddon;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.model.YoClass;
import org.melvario.addon.AddonDefine;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;
import org.melvario.ui.MvcPagerAdapter;
import org.melvario.ui.YoViewPager;
import org.melvario.util.ObjectUtils;

public class TagEditorTabsPresenter extends TabPagerController<TagAttrEditDetail> {

    /**
     * Created on the first NORMAL model event and kept afterwards; until then it is null, and so
     * is what createAdapter returns.
     */
    private TagEditorTabsPresenter.TagEditorPagerAdapter pagerAdapter;

    @Override
    protected MvcPagerAdapter createAdapter() {
        return getPagerAdapter();
    }

    public TagEditorTabsPresenter(
        @NonNull
        final TagEditorPage controllerPage) {
        super(controllerPage);
    }

    protected TagEditorTabsPresenter.TagEditorPagerAdapter getPagerAdapter() {
        return this.pagerAdapter;
    }

    /**
     * Events are ignored unless the model is NORMAL. The toolbar is refreshed on each such event,
     * but the adapter and pager are wired only the first time, with the offscreen limit set to the
     * number of pages built.
     */
    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        final TagEditorPage controllerPage = (TagEditorPage) getOwner();
        if (controllerPage == null) {
            return;
        }
        if (Model.LoadState.NORMAL != getModel().getStatus()) {
            return;
        }
        controllerPage.refreshToolbar();

        if (this.pagerAdapter == null) {
            this.pagerAdapter = new TagEditorTabsPresenter.TagEditorPagerAdapter(controllerPage);
            final YoViewPager pager = getPager();
            final TabLayout layout = getTabLayout();
            pager.setOffscreenPageLimit(this.pagerAdapter.getCount());
            pager.setAdapter(this.pagerAdapter);
            pager.setSwipeEnabled(true);
            // Called after the adapter is set, so the tab layout takes its tabs from the pager's
            // pages.
            layout.setupWithViewPager(pager);
        }
    }

    private class TagEditorPagerAdapter extends MvcPagerAdapter {

        TagEditorPagerAdapter(
            @NonNull
            final TagEditorPage fragmentPage) {
            super(fragmentPage.getContext(), fragmentPage.getChildFragmentManager());
        }

        @Override
        @NonNull
        protected List<ControllerLauncher> createPages() {
            final List<ControllerLauncher> pages = new ArrayList<>(2);
            final TagEditorPage controllerPage = (TagEditorPage) TagEditorTabsPresenter.this.getOwner();
            // Without a page no tabs are built, and the list comes back empty.
            if (controllerPage == null) {
                return pages;
            }
            final TagAttrEditDetail model = TagEditorTabsPresenter.this.getModel();
            final BookAccessor bookAccessor = controllerPage.getBook();
            final DynamicObject owner = model.getObject();
            {
                final ControllerLauncher
                    docEditPage = BookPageFactory.createControllerPage(TagEditorTabsPresenter.this,
                    Message2.ofResId(R.string.doc_edit_title), model.getBook(), owner, model.getDocument(), true);
                // The factory may return null, in which case the document edit tab is left out.
                if (null != docEditPage) {
                    pages.add(docEditPage);
                }
            }
            {
                final ControllerLauncher.Builder builder = new ControllerLauncher.Builder();
                builder.setArgumentsById(R.string.tag_detail_attributes);
                builder.setControllerClass(TagAttrEditPage.class);
                // The attributes tab works on its own copy of the detail, wrapped in a
                // TagEditFragment and marked NEED_LOAD.
                builder.setModelWithMode(new TagEditFragment(model.copy()), Model.LoadState.NEED_LOAD);
                pages.add(builder.build(TagEditorTabsPresenter.this));
            }
            // The same-date tab is only considered for stores whose owner id is 3 or more; for
            // those, the accessor is cast to BookContext, so it must be one.
            if (bookAccessor.getStore().getOwner().getId() >= 3) {
                final BookInfo info = ((BookContext) bookAccessor).getPageStoreV3().getInfo();
                // The book info needs a parent, and its appInfo must be the very same YoClass
                // instance as the owner's entity, compared by reference.
                if (null != info && null != info.parent && info.appInfo == owner.getObject().getEntity()) {
                    final ControllerLauncher.Builder builder = new ControllerLauncher.Builder();
                    builder.setArgumentsById(
                        R.string.same_date_title);
                    builder.setControllerClass(SameDateEditorPage.class);
                    // This model gets an empty class-object map and no photo, route or track data,
                    // only the same-day objects, and it starts in the NORMAL state.
                    builder.setModelWithMode(new OwnerDetail.EditableOwnerDetail(true, model.getBookId(),
                        model.getObject(), model.objectCache, new HashMap<YoClass, List<DynamicObject>>(),
                        null, null, null, model.getSameDay()), Model.LoadState.NORMAL);
                    pages.add(builder.build(TagEditorTabsPresenter.this));
                }
            }
            {
                final ControllerLauncher.Builder builder = new ControllerLauncher.Builder();
                builder.setArgumentsById(R.string.tag_detail_reference);
                builder.setControllerClass(TagReferencePage.class);
                // References get another separate copy, set without an explicit load state.
                builder.setModel(model.copy());
                pages.add(builder.build(TagEditorTabsPresenter.this));
            }
            {
                final ControllerLauncher docPage = BookPageFactory.createRatingPage(TagEditorTabsPresenter.this,
                    bookAccessor, model.objectCache, owner, true);
                // The rating tab is optional too and is skipped when the factory returns null.
                if (docPage != null) {
                    pages.add(docPage);
                }
            }
            addPositionTab(pages, owner, model);
            addRouteTab(pages, owner, model);
            return pages;
        }

        private void addPositionTab(
            @NonNull
            final List<ControllerLauncher> pages, @NonNull
            final DynamicObject owner,
            @NonNull
            final TagAttrEditDetail model) {
            final YoClass appInfo = owner.getObject().getEntity();
            // The class must carry an addon named Position, and whatever is found under that name
            // is cast to PositionAddon.
            final PositionAddon addon = (PositionAddon) appInfo.findAddon("Position");
            if (null == addon) {
                return;
            }
            final String url = UrlUtil.buildObjectUrl(model.getId(), owner);
            // The URL only gates the tab: when it is empty no map tab is added, and it is not
            // passed on to the page.
            if (ObjectUtils.isEmpty((CharSequence) url)) {
                return;
            }
            final ControllerLauncher.Builder builder = new ControllerLauncher.Builder();
            builder.setArgumentsById(R.string.tag_detail_map);
            builder.setControllerClass(YoPositionEditorPage.class);
            // The map page model is built from the detail's book id, object and location, and it
            // starts in NEED_LOAD.
            final Position3D mapLocation = model.getLocation();
            builder.setModelWithMode(new BookPositionPage(true, model.getBookId(), model.getObject(),
                mapLocation), Model.LoadState.NEED_LOAD);
            pages.add(builder.build(TagEditorTabsPresenter.this));
        }

        private void addRouteTab(
            @NonNull
            final List<ControllerLauncher> pages, @NonNull
            final DynamicObject owner,
            @NonNull
            final TagAttrEditDetail model) {
            final YoClass appInfo = owner.getObject().getEntity();
            final RouteAddon addon = (RouteAddon) appInfo.findAddon("Route");
            if (null == addon) {
                return;
            }
            final ControllerLauncher.Builder builder = new ControllerLauncher.Builder();
            final AddonDefine addonDefine = addon.getConfig();
            // The tab title is the addon config's name when that name is set and non-empty;
            // otherwise it is the default route title.
            if (addonDefine == null || ObjectUtils.isEmpty((CharSequence) addonDefine.getName())) {
                builder.setArgumentsById(R.string.tag_detail_route);
            } else {
                builder.setArgumentsByName(addonDefine.getName());
            }
            builder.setControllerClass(YoRouteEditorPage.class);
            builder.setModelWithMode(new RouteTagModel(true, model.getBookId(), model.getObject(), model.getTagCache()),
                Model.LoadState.NEED_LOAD);
            pages.add(builder.build(TagEditorTabsPresenter.this));
        }
    }
}
