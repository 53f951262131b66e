/*
 * Builds the renderer editor screen: a drawer holding a tag grid, plus a swipeable tabbed pager
 * with one RendererItemEditorPage per RendererType of the chosen object class. On the first model
 * event it attaches a drawer toggle to the host toolbar and opens either the stored tag's class or
 * the photo class. Every model event rebuilds the tag grid adapter. Tapping a tag stores it in the
 * model and closes the drawer. The shared DrawerStateListener holds the previous and new selection
 * and, once the drawer has closed, refreshes the grid highlight and swaps the pager adapter.
 */
package com.melvario.yomemory.common.ui.renderer;

import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.tag.node.TagGridAdapter;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.addon.ObjectType;

import java.util.ArrayList;
import java.util.List;

import org.melvario.app.YoActivity;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.ControllerLauncher;
import org.melvario.ui.MvcPagerAdapter;
import org.melvario.ui.YoViewPager;
import org.melvario.ui.adapter.ItemAdapter;

/**
 * Renderer editor View
 *
 */
public class RendererEditorView extends FragmentView<RendererEditorModel> {

    /**
     * Shared between selectItem, showPhotoAdapter and the drawer-closed callback, so that the page
     * switch waits until the drawer has finished closing.
     */
    private final DrawerStateListener drawerListener = new DrawerStateListener();

    private RecyclerView pickView;
    private DrawerLayout drawerLayout;
    private TabLayout tabLayout;
    private YoViewPager viewPager;

    /**
     * Replaced on every model event; it stays null until the first setupAdapter call, which is why
     * the drawer listener checks it for null.
     */
    TagGridAdapter<?> itemAdapter;

    public RendererEditorView(@NonNull FragmentController<RendererEditorModel, ?> controller) {
        super(controller);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        // Inflated with no parent and not attached; the container argument is ignored.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.renderer_edit_page, null, false);

        pickView = (RecyclerView) findView(v, R.id.renderer_edit_pick_view);
        drawerLayout = (DrawerLayout) findView(v, R.id.renderer_edit_drawer_layout);
        tabLayout = (TabLayout) findView(v, R.id.common_tab_box);
        viewPager = (YoViewPager) findView(v, R.id.common_tab_pagers);

        viewPager.setSwipeEnabled(true);
        // The tabs take their titles and count from whatever adapter the pager has at any time.
        tabLayout.setupWithViewPager(viewPager);

        // The photo button switches the pager to the photo class without changing the tag stored
        // in the model.
        findView(v, R.id.renderer_edit_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoAdapter();
            }
        });

        // Registered when the view is created, before any drawer toggle is added, so both this
        // listener and the toggle receive drawer callbacks.
        drawerLayout.addDrawerListener(drawerListener);
        return v;
    }

    @Override
    public void onModelEvent(Model.BaseEvent evt) {
        final RendererEditorModel model = getModel();
        // This block runs once per model, because markShown clears the first-show flag.
        if (model.isFirstShow()) {
            model.markShown();

            RendererEditorPage page = (RendererEditorPage) getOwner();
            if (null != page) {
                final FragmentActivity activity = page.getHostActivity();
                if (null != activity) {
                    // The toggle is wired only when the host is a YoActivity with a toolbar;
                    // otherwise no toggle is attached.
                    if (YoActivity.class.isInstance(activity)) {
                        YoActivity bindActivity = (YoActivity) activity;
                        final Toolbar toolbar = bindActivity.getToolbar();
                        if (null != toolbar) {
                            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                                    bindActivity, drawerLayout, toolbar, R.string.ui_drawer_open,
                                    R.string.ui_drawer_close
                            );
                            // syncState makes the toggle icon match the drawer's current open or
                            // closed state.
                            actionBarDrawerToggle.syncState();
                            drawerLayout.addDrawerListener(actionBarDrawerToggle);
                        }
                    }
                }
            }

            // A stored tag opens its pages here directly instead of through a drawer close; with
            // no stored tag the photo class is shown.
            TagTypeShowNode node = model.getTagFilterConfig().getSelectedTag();
            if (null != node) {
                drawerListener.selectedItem = node;
                showTypePages(node);
            } else {
                showPhotoAdapter();
            }
        }

        // Changes are cleared after every event, not only on first show.
        model.clearChanges();

        // Rebuilding on each event lets the grid pick up the latest tags, icons, counts and
        // selection.
        setupAdapter();
    }

    private boolean setupAdapter() {
        final TagPickModel pickModel = getModel().getTagFilterConfig();
        // Tag counts are looked up by the current book id, and taps on grid items are forwarded to
        // selectItem.
        itemAdapter = new TagGridAdapter<>(this, pickView, pickModel.getTags(),
                                           pickModel.getTagIcons(),
                                           pickModel.getTagCounts().getBySecond(Long.valueOf(getModel().getBookId())),
                                           pickModel.getSelectedTag(),
                                           new ItemAdapter.ItemClickHandler<TagTypeShowNode, RendererEditorView>(this, pickView) {
                                               @Override
                                               public void onItemClick(int position, TagTypeShowNode data,
                                                                       @NonNull RendererEditorView host) {
                                                   selectItem(data);
                                               }
                                           }, true
        );
        pickView.setAdapter(itemAdapter);
        return true;
    }

    @Override
    public void onDestroyView() {

    }

    /**
     * Returns whether the left drawer was open. Closing it leads to onDrawerClosed, which carries
     * out the pending page switch.
     */
    protected boolean closeDrawerIfOpen() {
        final boolean open = drawerLayout.isDrawerOpen(Gravity.LEFT);
        if (open) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        return open;
    }

    /**
     * Stores the new tag in the model and hands both the replaced tag and the new tag to the
     * listener, so both rows can be redrawn after the drawer closes.
     */
    private final TagTypeShowNode selectItem(@NonNull TagTypeShowNode node) {
        TagTypeShowNode preSelect = getModel().getTagFilterConfig().setSelectedTag(node);

        drawerListener.previousItem = preSelect;
        drawerListener.selectedItem = node;

        closeDrawerIfOpen();
        return preSelect;
    }

    void showPhotoAdapter() {
        RendererEditorPage page = (RendererEditorPage) getOwner();
        if (null == page) {
            return;
        }
        // Clearing selectedItem makes the next onDrawerClosed return early, so closing the drawer
        // here cannot replace the photo pages just set.
        drawerListener.selectedItem = null;
        closeDrawerIfOpen();

        // Photo pages are keyed by ObjectType.PHOTO's code in the model's class-to-renderer map.
        viewPager.setAdapter(new ItemPagerAdapter(page, ObjectType.PHOTO.getCode()));
    }

    private final void showTypePages(@NonNull TagTypeShowNode node) {
        RendererEditorPage page = (RendererEditorPage) getOwner();
        if (null == page) {
            return;
        }
        // Only Type2 nodes carry a source class; for any other node type the current pager stays
        // as it is.
        if (TagTypeShowNode.Node.Type2.class.isInstance(node)) {
            viewPager.setAdapter(new ItemPagerAdapter(page, ((TagTypeShowNode.Node.Type2) node).getSource().getCode()));
        }
    }


    /**
     * Builds one child page per RendererType listed for itemsKey in the model's class-to-renderer
     * map.
     */
    private class ItemPagerAdapter extends MvcPagerAdapter {

        private final String itemsKey;

        public ItemPagerAdapter(@NonNull RendererEditorPage page, @NonNull String itemsKey) {
            super(page.getContext(), (page).getChildFragmentManager());

            this.itemsKey = itemsKey;
        }

        @NonNull
        @Override
        protected List<ControllerLauncher> createPages() {
            final RendererEditorModel model = getModel();
            final List<RendererType> types = model.getClassRenderer().get(itemsKey);
            final List<ControllerLauncher> pages = new ArrayList<>();

            // Each page gets the type's name as its arguments and its own RendererItemModel,
            // marked saved, for this book, class code and type.
            for (RendererType type : types) {
                ControllerLauncher.Builder builder = new ControllerLauncher.Builder();
                builder.setArguments(type.getName());
                builder.setControllerClass(RendererItemEditorPage.class);
                builder.setModelWithMode(new RendererItemModel(true, model.getBookId(), itemsKey, type),
                                         Model.LoadState.NEED_LOAD);
                pages.add(builder.build(RendererEditorView.this));
            }
            return pages;
        }
    }

    /**
     * Defers the grid highlight and the page switch until the drawer has fully closed.
     */
    private class DrawerStateListener extends DrawerLayout.SimpleDrawerListener {

        TagTypeShowNode previousItem = null;

        TagTypeShowNode selectedItem = null;

        @Override
        public void onDrawerClosed(View drawerView) {
            // Does nothing when no tag is selected (photo mode) or when the selection has not
            // changed since the last close, so opening and closing the drawer without a tap keeps
            // the current pages.
            if (previousItem == selectedItem || null == selectedItem) {
                return;
            }

            if (null != RendererEditorView.this.itemAdapter) {
                RendererEditorView.this.itemAdapter.setSelectedTag(selectedItem);
                // The adapter positions of the previous and the new selection.
                int preIndex = null == previousItem ? -1 : RendererEditorView.this.itemAdapter.positionOf(previousItem);
                int selectedIndex = RendererEditorView.this.itemAdapter.positionOf(selectedItem);
                // positionOf can give a negative index, and a null previous item is mapped to -1;
                // only rows that were found get redrawn.
                if (preIndex >= 0) {
                    RendererEditorView.this.itemAdapter.notifyItemChanged(preIndex);
                }
                if (selectedIndex >= 0) {
                    RendererEditorView.this.itemAdapter.notifyItemChanged(selectedIndex);
                }

            }

            RendererEditorView.this.showTypePages(selectedItem);
            // Recording the shown tag as previous makes the next close a no-op until another tag
            // is picked.
            previousItem = selectedItem;
        }
    }
}
