/*
 * Shows a tag picker with two panes: a vertical list of tag types and a four-column grid of tag
 * objects. createView must run before any model event, because onModelEvent, the adapters and the
 * listeners all use the recycler views and scroll savers it sets up. On the first event the type
 * list and a grid of history objects are installed. Tapping a type loads that class's objects from
 * the owning page and stores it in selectedTag, and tapping the recent-use view clears it again.
 * The toolbar is rebuilt after each of these changes, so its title and its add and done items
 * always follow the pick mode, selectedTag and the model's load state.
 */
package com.melvario.yomemory.common.book.ui.tag.pick;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.decoration.GridDividerDecoration;
import com.melvario.yomemory.common.ui.decoration.OrientedDividerDecoration;
import com.melvario.yomemory.common.ui.pick.PickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.ScrollStateSaver;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.ui.adapter.RecyclerViewHost;

public class TagPickFragment extends TagPickPresenter implements RecyclerViewHost {
    /**
     * Set as the filter on every results adapter; its accept hands the item to the page's tag
     * editor and returns the page's answer.
     */
    private final ItemLongClickListener longClickListener = new ItemLongClickListener();
    private final TagPickFragment.ItemSelectListener selectListener = new TagPickFragment.ItemSelectListener();
    private RecyclerView typesView;
    private RecyclerView resultsView;
    private View recentUseView;
    private MenuClickListener menuListener = new MenuClickListener();
    @Nullable
    private YoClass selectedTag = null;
    /**
     * Built in createView and shared by every TagListAdapter made afterwards; it makes a click on
     * a result cell ask the page for its remove menu.
     */
    private ItemClickListener refreshTagList;
    /**
     * Both savers are scroll listeners, so onModelEvent can put each list back where it was last
     * scrolled.
     */
    private ScrollStateSaver typesScrollListener;
    private ScrollStateSaver resultsScrollListener;

    TagPickFragment(@NonNull TagPickPage owner) {
        super(owner);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup parent) {
        FragmentActivity activity = getActivity();
        // Without an activity there is no context for the layout managers and decorations, so no
        // view is built and null is returned.
        if (null == activity) {
            return null;
        }
        // Inflating with a null root means the layout's own root layout_* attributes are not
        // applied against any parent.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tag_pick_page, null);
        recentUseView = findView(rootView, R.id.tag_pick_recent_use);
        typesView = (RecyclerView) findView(rootView, R.id.tag_pick_types);
        resultsView = (RecyclerView) findView(rootView, R.id.tag_pick_ResultList);

        refreshTagList = new ItemClickListener(this);

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        typesView.setLayoutManager(llm);
        typesView.addItemDecoration(new OrientedDividerDecoration(activity, 1));
        typesScrollListener = new ScrollStateSaver(typesView);
        typesView.addOnScrollListener(typesScrollListener);

        // Results are laid out four cells per row, with grid dividers between cells.
        GridLayoutManager glm = new GridLayoutManager(activity, 4);
        resultsView.setLayoutManager(glm);
        resultsView.addItemDecoration(new GridDividerDecoration(activity));
        resultsScrollListener = new ScrollStateSaver(resultsView);
        resultsView.addOnScrollListener(resultsScrollListener);

        return rootView;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        TagPickPage page = getOwner();
        if (null == page) {
            return;
        }
        if (null == getActivity()) {
            return;
        }

        // Adapters and the recent-use click are installed only on the first show; later events
        // only restore the scroll positions and rebuild the toolbar, which keeps the adapter that
        // is currently set.
        if (getModel().isFirstShow()) {
            getModel().markShown();
            typesView.setAdapter(new TagTypeAdapter(this));
            resultsView.setAdapter(new TagListAdapter(this, getModel().getHistoryObjects()));
            recentUseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetToTypes();
                }
            });
        }
        // Restored after the adapters may have been set, so the saved positions apply to the
        // populated lists.
        typesScrollListener.restorePosition();
        resultsScrollListener.restorePosition();
        updateToolbar();
    }

    private void resetToTypes() {
        if (null == getOwner()) {
            return;
        }
        // Clearing the type removes the add item on the next toolbar rebuild and turns
        // refreshObjects into a no-op.
        selectedTag = null;
        resultsView.setAdapter(new TagListAdapter(this, getModel().getHistoryObjects()));
        updateToolbar();
    }

    void refreshObjects() {
        TagPickPage page = getOwner();
        if (null == page) {
            return;
        }
        // With no type selected the grid holds history objects, which this method does not reload.
        if (null == selectedTag) {
            return;
        }
        // Objects are loaded again from the page for the current type, and a fresh adapter
        // replaces the old one.
        List<DynamicObject> objects = page.loadClazzObjects(selectedTag);
        resultsView.setAdapter(new TagListAdapter(this, objects));
        updateToolbar();
    }

    private void showTagsOfType(@NonNull YoClass type) {
        TagPickPage page = getOwner();
        if (null == page) {
            return;
        }
        List<DynamicObject> objects = page.loadClazzObjects(type);
        resultsView.setAdapter(new TagListAdapter(this, objects));
        // Stored after the adapter swap but before updateToolbar, so the rebuilt menu already sees
        // the new type.
        selectedTag = type;
        updateToolbar();
    }

    private void updateToolbar() {
        TagPickPage page = getOwner();
        if (null == page) {
            return;
        }
        Toolbar toolbar = page.getToolbar();
        if (null == toolbar) {
            return;
        }
        Menu menu = toolbar.getMenu();
        // Clearing and inflating again on each call brings back items removed by an earlier call
        // once their condition holds.
        menu.clear();
        TagPickModel model = getModel();
        // Modes not named in the switch keep this default pick title.
        int title = R.string.tag_pick_PageTitle;
        switch (model.getPickMode()) {
            case VIEW:
                title = R.string.tag_view_PageTitle;
                break;
            case NEW:
                title = R.string.tag_add_PageTitle;
                break;
            case EDIT:
                title = R.string.tag_edit_PageTitle;
                break;
        }
        toolbar.setTitle(title);
        toolbar.inflateMenu(R.menu.common_pick_menu);
        // Example: mode NEW is addable, but with selectedTag null the add item is removed; it
        // returns after a type is tapped.
        final boolean enableAdd = model.getPickMode().isAddable() && null != selectedTag; // allow add
        // The done item is shown only while the model reports it is loadable.
        final boolean doneable = model.isLoadable();
        if (!enableAdd) {
            menu.removeItem(R.id.menu_add);
        }
        if (!doneable) {
            menu.removeItem(R.id.menu_done);
        }
        toolbar.setOnMenuItemClickListener(menuListener);
    }

    /**
     * Left empty, so the views, adapters and listeners are kept.
     */
    @Override
    public void onDestroyView() {
    }

    @Override
    @NonNull
    public RecyclerView getRecyclerView() {
        // The results grid is the recycler view this fragment exposes as a RecyclerViewHost.
        return resultsView;
    }

    private class ItemSelectListener implements PickAdapter.SelectionListener<BookItemDescriptor, DynamicObject> {
        @Override
        public boolean onSelectionChanged(@NonNull BookItemDescriptor model, @NonNull DynamicObject item, boolean isSelected) {
            // A selection change only rebuilds the toolbar, so the add and done items follow the
            // current state.
            updateToolbar();
            return false;
        }
    }

    private class ItemLongClickListener implements PickAdapter.ItemFilter<DynamicObject> {
        @Override
        public boolean accept(int index, @NonNull DynamicObject item) {
            TagPickPage page = getOwner();
            if (null == page) {
                // With the page gone, true is returned without opening any editor.
                return true;
            }
            return page.openTagEditor(item);
        }
    }

    /**
     * Click handler bound to the type list; a tap shows the objects of the entity behind the
     * tapped snapshot.
     */
    private static class TagTypeItemHolderFactory extends ItemAdapter.ItemClickHandler<DynamicObject, TagPickFragment> {

        public TagTypeItemHolderFactory(@NonNull TagPickFragment host) {
            super(host, host.typesView);
        }

        @Override
        public void onItemClick(int position, DynamicObject item, @NonNull TagPickFragment host) {
            host.showTagsOfType(item.getObject().getEntity());
        }

    }

    /**
     * Builds one row per tag class from the model, each holding that class's snapshot and drawn by
     * TagTypeGridItemHolder.
     */
    private class TagTypeAdapter extends ListPresenter<DynamicObject, TagPickModel, TagPickFragment> {
        protected TagTypeAdapter(@NonNull TagPickFragment host) {
            super(host, new TagTypeItemHolderFactory(host));
        }

        @NonNull
        @Override
        protected List<? extends MultiTypeAdapter.ViewTypeItem<DynamicObject>> buildItems(@NonNull TagPickModel model) {
            List<MultiTypeAdapter.ViewTypeItem<DynamicObject>> items = new ArrayList<>();
            // Reads the outer fragment's model rather than the model argument.
            for (YoClass type : TagPickFragment.this.getModel().getTagClazz()) {
                items.add(new MultiTypeAdapter.ViewTypeItem<DynamicObject>(TagTypeGridItemHolder.class, type.buildSnapshot()));
            }
            return items;
        }

        @Override
        protected ItemAdapter.ItemViewHolder createHolder(@NonNull Class viewClass, @NonNull TagPickFragment host, @NonNull ViewGroup parent, @NonNull ViewGroup.LayoutParams layoutParams) {
            return new TagTypeGridItemHolder(this, parent);
        }
    }

    private static class TagTypeGridItemHolder extends ItemAdapter.ItemViewHolder<DynamicObject, TagTypeAdapter> {
        private final ImageView iconView = (ImageView) itemView.findViewById(R.id.tag_pick_grid_item_image);
        private final TextView textView = (TextView) itemView.findViewById(R.id.tag_pick_grid_item_text);
        private final TextView nameView = (TextView) itemView.findViewById(R.id.tag_pick_grid_item_name);

        public TagTypeGridItemHolder(@NonNull TagTypeAdapter adapter, @NonNull ViewGroup parent) {
            super(adapter, parent, R.layout.tag_pick_type_grid_item);
        }

        @Override
        protected boolean bindItemWithController(@NonNull DynamicObject item, @SuppressWarnings("UnusedParameters") @NonNull LayoutInflater inflater, @SuppressWarnings("UnusedParameters") @NonNull ModelHost controller, @NonNull ModelView host) {
            // The host must be a BookScreen, otherwise the cast throws ClassCastException.
            BookScreen screen = (BookScreen) host;
            BookAccessor book = screen.getBook();
            LayerManager config = book.getRatingConfig().getStore();
            RendererType markerType = null;
            // The first feature the layer store holds for the item wins, checked in the order
            // ICON, MARKER, INNER; a class with both MARKER and INNER gets MARKER.
            if (config.containsFeature(RendererType.ICON, item)) {
                markerType = RendererType.ICON;
            } else if (config.containsFeature(RendererType.MARKER, item)) {
                markerType = RendererType.MARKER;
            } else if (config.containsFeature(RendererType.INNER, item)) {
                markerType = RendererType.INNER;
            }
            if (null != markerType) {
                iconView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                book.getCache().render(screen.provideActivity(), item, markerType, iconView, 4);
            } else {
                iconView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(DrawableFactory.resolve(item.getObject().getEntity().getNameDesc()));
            }
            nameView.setText(DrawableFactory.resolve(item.getObject().getEntity().getNameDesc()));
            nameView.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Each instance copies the given list into an array at construction, so later changes to that
     * list do not reach the grid.
     */
    private class TagListAdapter extends TagPickListAdapter<TagPickModel, TagPickFragment, TagPickViewHolder.TagPickGridItemHolder<TagPickModel, TagPickFragment, ?>> {
        @NonNull
        final DynamicObject[] tags;

        protected TagListAdapter(@NonNull TagPickFragment host, @NonNull List<DynamicObject> tags) {
            super(host, host.resultsView);
            this.tags = new DynamicObject[tags.size()];
            for (int i = 0, size = tags.size(); i < size; i++) {
                this.tags[i] = tags.get(i);
            }
            // Every new adapter gets the same filter, selection listener and click handler from
            // the fragment.
            setFilter(longClickListener);
            setListener(selectListener);
            addClickHandler(refreshTagList);
        }

        public DynamicObject getTag(int position) {
            // The position must be from 0 to tags.length - 1, or an ArrayIndexOutOfBoundsException
            // is thrown.
            return tags[position];
        }

        @Override
        public Object getItem(int position) {
            return getTag(position);
        }

        @Override
        public int getItemCount() {
            return tags.length;
        }

        @Nullable
        @Override
        protected TagPickViewHolder.TagPickGridItemHolder<TagPickModel, TagPickFragment, ?> createViewHolder(ViewGroup parent, int viewType, @NonNull TagPickFragment host, @NonNull LayoutInflater inflater) {
            // The holder kind depends on whether single selection is on.
            return TagPickViewHolder.create(this, host.getModel().isSingle(), parent);
        }
    }

    /**
     * Handles the toolbar's done and add items while the owning page exists.
     */
    private class MenuClickListener implements Toolbar.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            TagPickPage page = getOwner();
            if (null == page) {
                return true;
            }
            int id = item.getItemId();
            if (R.id.menu_done == id) {
                // Done tells the page that the pick has changed.
                page.notifyChanged();
                return true;
            }
            // The null check keeps add from doing anything when no type is selected, even if the
            // item is still on the menu.
            if (R.id.menu_add == id && null != selectedTag) {
                page.startAddTag(selectedTag.getClassObject());
                return true;
            }
            // Any other item is reported as not handled.
            return false;
        }
    }

    /**
     * A click on a result cell passes the item and its view to the page's remove menu and returns
     * the page's answer.
     */
    private class ItemClickListener extends PickAdapter.ClickHandler<DynamicObject, TagPickFragment> {

        public ItemClickListener(@NonNull TagPickFragment host) {
            super(host);
        }

        @Override
        public boolean onItemClick(int position, DynamicObject item, @NonNull TagPickFragment host, @NonNull View view) {
            TagPickPage page = getOwner();
            if (null == page) {
                return true;
            }
            return page.showRemoveMenu(item, view);
        }
    }
}
