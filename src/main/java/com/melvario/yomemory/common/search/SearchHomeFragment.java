/*
 * Shows the search home screen as one RecyclerView on a five-span grid, with rows built from a
 * SearchCache model. loadItems turns the model into a flat list of typed items in a fixed order: a
 * nearby-map row, an optional horizontal row of ability searches, a favorite-search section and an
 * object-favorite section. Shadow, divider, empty and button items mark the sections apart.
 * createHolder maps each item class to its view holder. Clicks on jump items and recent searches
 * go through SearchHomeClickAdapter, which switches on the item's id and calls the owning
 * ClientSearchHomePage. The span lookup lets favorite object icons share a row while every other
 * item fills the full width.
 */
package com.melvario.yomemory.common.search;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.ui.jump.JumpButtonItem;
import com.melvario.yomemory.common.book.ui.jump.JumpEmptyItem;
import com.melvario.yomemory.common.book.ui.jump.JumpIconFlipperItem;
import com.melvario.yomemory.common.book.ui.jump.JumpIconTitleItem;
import com.melvario.yomemory.common.book.ui.jump.JumpItemData;
import com.melvario.yomemory.common.book.ui.jump.JumpTextData;
import com.melvario.yomemory.common.book.ui.jump.JumpTextItem;
import com.melvario.yomemory.common.book.ui.jump.MultiIconData;
import com.melvario.yomemory.common.book.ui.jump.SingleIconData;
import com.melvario.yomemory.common.database.SearchFavoriteTable;
import com.melvario.yomemory.common.favorite.FavoriteEntry;
import com.melvario.yomemory.common.favorite.FavoriteIconItemHolder;
import com.melvario.yomemory.common.favorite.FavoriteItem;
import com.melvario.yomemory.common.favorite.FavoriteListItemHolder;
import com.melvario.yomemory.common.favorite.FavoriteSearchHolder;
import com.melvario.yomemory.common.favorite.FavoriteSearchItem;
import com.melvario.yomemory.common.favorite.FavoriteViewHolder;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.ObservingListAdapter;
import com.melvario.yomemory.common.ui.RefreshListFragmentView;
import com.melvario.yomemory.common.ui.decoration.DividerLineHolder;
import com.melvario.yomemory.common.ui.decoration.ShadowDownHolder;
import com.melvario.yomemory.common.ui.decoration.ShadowUpHolder;
import com.melvario.yomemory.common.ui.MultiTypeAdapter.ViewTypeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.melvario.model.Message2;
import org.melvario.model.Pair;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.ui.adapter.ItemAdapter.ItemViewHolder;
import org.melvario.util.CollectionUtils;

class SearchHomeFragment
    extends RefreshListFragmentView<Object, SearchCache> {

  /**
   * Computed once when the class loads, from the app's resources: the list button width plus outer
   * spacing on both sides. It is used as the first value of the divider pair between entries in
   * strict favorite sections.
   */
  private static final int itemWidth;
  private SearchHomeClickAdapter clickAdapter;

  static {
    final Resources resources = YomApp.getApp().getResources();
    itemWidth = (int) (resources.getDimension(R.dimen.common_ListItem_ButtonWidth) +
                       resources.getDimension(R.dimen.common_outer_space) * 2);
  }

  protected SearchHomeFragment(final @NonNull ClientSearchHomePage page) {
    super(page);
  }

  @Override
  public ViewGroup createView(final @NonNull LayoutInflater inflater, final ViewGroup parent) {
    final ViewGroup v = super.createView(inflater, parent);
    // The list adapter's constructor reads clickAdapter, so it must be assigned before that adapter
    // is created.
    this.clickAdapter = new SearchHomeClickAdapter(this, getRecyclerView());
    // The toolbar acts as a search box; a click opens the search input, and nothing happens if the
    // fragment currently has no owner page.
    findView(v, R.id.search_home_toolbar).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        final ClientSearchHomePage page = (ClientSearchHomePage) getOwner();
        if (page == null) {
          return;
        }
        page.openSearchInput();
      }
    });
    return v;
  }

  @Override
  protected SearchHomeListAdapter createController() {
    return new SearchHomeListAdapter(this);
  }

  @NonNull
  @Override
  protected RecyclerView.LayoutManager createLayoutManager(@NonNull Activity activity) {
    // Five spans match the full width returned by SearchSpanSizeLookup and the five icons per row
    // laid out by addFavoriteSectionCompact.
    int spanCount = 5;
    final GridLayoutManager layoutManager = new GridLayoutManager(activity, spanCount);
    layoutManager.setSpanSizeLookup(new SearchSpanSizeLookup());
    return layoutManager;
  }

  @Nullable
  @Override
  protected List<? extends RecyclerView.ItemDecoration> createItemDecorations(
      @NonNull Activity activity) {
    // No decorations are supplied; sections are separated by the shadow and divider items that
    // loadItems puts in the list itself.
    return null;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.search_home;
  }

  @Override
  protected int getSwipeLayoutId() {
    return R.id.search_home_swipe_layout;
  }

  @Override
  protected int getTipBoxId() {
    return R.id.search_home_tip_box;
  }

  @Override
  protected int getListViewId() {
    return R.id.search_home_list;
  }

  private void resetSearch(final @NonNull String keyword) {
    // reset search
    final SearchCache model = getModel();
    // -1 has all 32 bits set, so used as a flag mask it covers every single-bit change flag at
    // once, for example HISTORY_CHANGED (1 << 1 = 2).
    model.markChanged(-1);
    final ClientSearchHomePage page = (ClientSearchHomePage) getOwner();
    if (page != null) {
      // The owner page is told of the reset so it can act on the changed model.
      page.notifyChange("resetSearch");
    }
  }

  private class SearchHomeClickAdapter
      extends ItemAdapter.ItemClickHandler<Object, SearchHomeFragment> {
    public SearchHomeClickAdapter(
        final @NonNull SearchHomeFragment controller, @NonNull RecyclerView listView) {
      super(controller, listView);
    }

    /**
     * The ids handled here are the ones loadItems assigns: 1 for the nearby item, 2 for the
     * favorite-search header, empty item and More button, 3 for the object-favorite header and 4
     * for its list button. Items of any other type are ignored.
     */
    @Override
    public void onItemClick(final int adapterPosition, final @Nullable Object item,
                            final @NonNull SearchHomeFragment controller) {
      final ClientSearchHomePage page = (ClientSearchHomePage) controller.getOwner();
      if (page == null) {
        return;
      }
      // A JumpItemData id may be an Integer that picks a page action, or a String that is treated
      // as a URI.
      if (JumpItemData.class.isInstance(item)) {
        final Object obj = ((JumpItemData) item).getId();

        if (Integer.class.isInstance(obj)) {
          switch ((Integer) obj) {
            case 1:
              // nearby
              page.openNearby();
              break;

            case 2:
              // just look
              page.openSearchInput();
              break;

            case 3:
              // open tag map
              page.openTagMap();
              break;

            case 4:
              // open obj favorite list
              page.openObjectFavorites();
              break;

            // Unknown integer ids fall through without any action.
            default:
            // do nothing
          }

        } else if (String.class.isInstance(obj)) {
          // preset keyword
          final String keyword = (String) obj;
          // The keyword string is parsed as a Uri and handed to FragmentFactory's default URI
          // handling for this page.
          FragmentFactory.handleUriDefault(page, page.getHostActivity(), Uri.parse(keyword));
        }

      } else if (SearchHistoryGroup.class.isInstance(item)) {
        // recent search
        final SearchHistoryGroup history = (SearchHistoryGroup) item;
        // open
        SearchHelper.openSearchResult(page, history.getCriteria(), null, null);

      }
    }
  }

  private class SearchHomeListAdapter
      extends ObservingListAdapter<Object, SearchCache, SearchHomeFragment> {

    /**
     * One listener instance serves every favorite icon holder this adapter creates.
     */
    private final FavoriteClickListener favoriteClickListener = new FavoriteClickListener();
    /**
     * Passed to each FavoriteSearchHolder, so favorite-search rows report detail, book and
     * favorite-toggle actions back to this fragment.
     */
    private SearchCallback searchCallback = new SearchCallback();

    protected SearchHomeListAdapter(final @NonNull SearchHomeFragment controller) {
      super(controller, controller.clickAdapter);
    }

    /**
     * Every view class that loadItems emits has a branch here. A class with no branch gets a null
     * holder, so a new item type needs both an entry in loadItems and a branch in this method.
     */
    @Override
    protected ItemViewHolder createHolder(
        final @NonNull Class itemViewClass, final @NonNull SearchHomeFragment controller,
        final @NonNull ViewGroup group, final @NonNull ViewGroup.LayoutParams params) {

      if (NearbyMapHolder.class == itemViewClass) {
        // map
        return new NearbyMapHolder(this, group);

      } else if (JumpIconTitleItem.class == itemViewClass) {
        return new JumpIconTitleItem<>(this, group);

      } else if (JumpTextItem.class == itemViewClass) {
        return new JumpTextItem<>(this, group);

      }

      if (HotListHolder.class == itemViewClass) {
        // ability search
        return new HotListHolder(this, group);

      } else if (FavoriteSearchHolder.class == itemViewClass) {
        // favorite search
        return new FavoriteSearchHolder(this, group, searchCallback, null);

      } else if (JumpEmptyItem.class == itemViewClass) {
        return new JumpEmptyItem(this, group);

      } else if (JumpButtonItem.class == itemViewClass) {
        // get more icon
        return new JumpButtonItem(this, group);

      } else if (FavoriteListItemHolder.class == itemViewClass) {
        return new FavoriteListItemHolder(this, group, favoriteClickListener);

      } else if (FavoriteIconItemHolder.class == itemViewClass) {
        // favorite icon holder
        return new FavoriteIconItemHolder(this, group, favoriteClickListener);

      } else if (ShadowUpHolder.class == itemViewClass) {
        return new ShadowUpHolder(this, group);

      } else if (ShadowDownHolder.class == itemViewClass) {
        return new ShadowDownHolder(this, group);

      } else if (DividerLineHolder.class == itemViewClass) {
        return new DividerLineHolder(this, group);

      }

      return null;
    }

    /**
     * The order of the calls below is the on-screen order, because the list is flat and has no
     * separate section headers.
     */
    @NonNull
    @Override
    protected List<? extends ViewTypeItem<Object>> loadItems(
        final @NonNull SearchHomeFragment controller) {
      final SearchCache model = controller.getModel();
      final List<ViewTypeItem<Object>> items = new ArrayList<>();

      addNearbyItem(model, items);

      addAbilitySearches(model, items);

      // recent searches that are favorites
      final List<FavoriteSearchItem> recent = new ArrayList<>();
      final Map<String, SearchFavoriteTable.SearchFavorite> favorites = model.getSearchFavorites();
      for (SearchHistoryGroup searchHistoryGroup : model.getRecentSearch()) {
        // The favorites map is keyed by keyword, so a recent search is shown only while its
        // keyword is still a favorite.
        if (!favorites.containsKey(searchHistoryGroup.getCriteria().getKeyword())) {
          continue;
        }
        final FavoriteSearchItem item = FavoriteSearchItem.fromSearch(searchHistoryGroup);
        recent.add(item);
        // limit size
        if (recent.size() > 5) {
          // The check comes after the add, so at most six matches are collected.
          // addFavoriteSection with maxCount 5 then shows five of them plus More; with exactly
          // five matches, More also appears.
          break;
        }
      }

      // The key only prefixes the shadow items' data, giving for example "SearchFavorite.UpShadow"
      // and "SearchFavorite.DownShadow".
      final String searchFavoriteKey = "SearchFavorite";
      // Header id 2 and empty id 2 both open the search input on click.
      addTextSection(items, searchFavoriteKey, 2, R.string.favorite_search,
                     R.string.search_just_looking);
      addFavoriteSection(
          items, searchFavoriteKey, recent, 2, R.string.favorite_search_empty,
          FavoriteSearchHolder.class, 2, 5, true
      );

      // favorite
      final String FavoriteKey = "ObjectFavorite";
      // Header id 3 opens the tag map when clicked.
      addTextSection(items, FavoriteKey, 3, R.string.favorite_object, R.string.tag_map_just_looking);
      // The empty item gets id 3 and the trailing button id 4; id 4 opens the object favorites
      // list in the click adapter.
      addFavoriteSectionCompact(
          items, FavoriteKey, model.getObjectFavorites(), 3, R.string.favorite_object_empty,
          FavoriteIconItemHolder.class, 4
      );
      return items;
    }

    private void addNearbyItem(
        final @NonNull SearchCache model, final @NonNull List<ViewTypeItem<Object>> items) {

      // Id 1 makes a click on the row itself open the nearby page. The holder also sets its own
      // listeners on its inner views.
      items.add(new ViewTypeItem<>(NearbyMapHolder.class,
                                   SingleIconData.create(1, Message2.ofResId(R.string.ui_nearby),
                                                         null)));
    }

    private void addAbilitySearches(
        final @NonNull SearchCache model, final @NonNull List<ViewTypeItem<Object>> items) {
      final List<MultiIconData<String>> list = model.getAbilitySearch();
      // The hot row is added only when the model has ability searches. This also keeps
      // HotSearchAdapter from dividing by a list size of zero.
      if (CollectionUtils.isEmpty(list)) {
        return;
      }
      items.add(new ViewTypeItem<Object>(HotListHolder.class, list));
    }

    /**
     * Emits the section's top shadow and a title row. The id given to JumpTextData comes back to
     * SearchHomeClickAdapter when the title is clicked.
     */
    private void addTextSection(
        final @NonNull List<ViewTypeItem<Object>> items, final @NonNull String key, final int id,
        int titleRes, int actionRes) {
      // up shadow
      items.add(
          new ViewTypeItem<>(ShadowUpHolder.class, key + ".UpShadow"));

      // title
      items.add(new ViewTypeItem<Object>(
          JumpTextItem.class, new JumpTextData(id, Message2.ofResId(titleRes),
                                               Message2.ofResId(actionRes), null)));
    }

    /**
     * Trace with maxCount 5 and isStrict true. Three entries give E,D,E,D,E, with no divider after
     * the last, because i <= size - 1 fails at i = 3. Seven entries give E,D,E,D,E,D,E,D,E, then a
     * (0,0) divider and a More button with btnId; the fifth entry stops the loop. With no entries,
     * a single JumpEmptyItem whose id is emptyRes takes their place. Every path ends with the
     * bottom shadow.
     */
    private void addFavoriteSection(
        final @NonNull List<ViewTypeItem<Object>> items, final @NonNull String key,
        final @NonNull List<? extends FavoriteEntry> entries, final int emptyRes,
        final int emptyTipRes, final @NonNull Class<? extends FavoriteViewHolder> itemViewClass,
        final int btnId, final int maxCount, final boolean isStrict) {

      if (!entries.isEmpty()) {
        // item count
        int size = entries.size();
        int i = 0;
        for (final FavoriteEntry entry : entries) {
          // favorites
          items.add(new ViewTypeItem<>(itemViewClass, entry));
          i++;
          // Reaching maxCount always stops the loop and adds More, even when no entries remain
          // unshown.
          if (i >= maxCount) {
            // more
            items.add(new ViewTypeItem<Object>(DividerLineHolder.class, new Pair<>(0, 0)));
            items.add(new ViewTypeItem<Object>(
                JumpButtonItem.class,
                SingleIconData.create(btnId, Message2.ofResId(R.string.menu_more), null, null)));
            break;
          } else if (isStrict && i <= size - 1) {
            // divider
            items.add(new ViewTypeItem<Object>(DividerLineHolder.class, new Pair<>(itemWidth, 0)));
          }
        }

      } else {
        // empty
        items.add(new ViewTypeItem<Object>(
            JumpEmptyItem.class,
            SingleIconData.create(emptyRes, Message2.ofResId(emptyTipRes), null, null)));
      }
      // down shadow
      items.add(
          new ViewTypeItem<>(ShadowDownHolder.class, key + ".DownShadow"));
    }

    /**
     * Lays out up to 15 icons, five per row to match the one-span icons in the five-span grid. A
     * (0,0) divider follows each fifth icon before the cap, then one more divider and a button
     * always follow. Example with 12 entries: 5 icons, divider, 5 icons, divider, 2 icons,
     * divider, then a button labelled ui_obj_fav_list. With 20 entries: three rows of 5 with
     * dividers after the first two, the loop stops at 15, then a divider and a button labelled
     * menu_more.
     */
    private void addFavoriteSectionCompact(
        final @NonNull List<ViewTypeItem<Object>> items, final @NonNull String key,
        final @NonNull List<? extends FavoriteEntry> entries, final int emptyId, final int emptyTipRes,
        final @NonNull Class<? extends FavoriteViewHolder> itemViewClass, final int btnId) {

      if (!entries.isEmpty()) {
        int i = 0;
        for (final FavoriteEntry entry : entries) {
          // favorites
          items.add(new ViewTypeItem<>(itemViewClass, entry));
          i++;
          // The check runs before the row divider, so the fifteenth icon stops the loop without
          // its own row divider.
          if (i >= 15) {
            // more
            break;
          } else if (i % 5 == 0) {
            // divider
            items.add(new ViewTypeItem<Object>(DividerLineHolder.class, new Pair<>(0, 0)));
          }
        }
        items.add(new ViewTypeItem<Object>(DividerLineHolder.class, new Pair<>(0, 0)));
        // more
        int btnStringRes =
            entries.size() >= 15 ? R.string.menu_more : R.string
                .ui_obj_fav_list;
        items.add(
            new ViewTypeItem<Object>(
                JumpButtonItem.class,
                SingleIconData.create(btnId, Message2.ofResId(btnStringRes), null, null)));

      } else {
        // empty
        items.add(new ViewTypeItem<Object>(
            JumpEmptyItem.class,
            SingleIconData.create(emptyId, Message2.ofResId(emptyTipRes), null, null)));
      }
      // down shadow
      items.add(
          new ViewTypeItem<>(ShadowDownHolder.class, key + ".DownShadow"));
    }
  }

  private class NearbyMapHolder
      extends ItemViewHolder<Object, SearchHomeListAdapter> {

    /**
     * Field initializers run after the super constructor has inflated the layout, so itemView is
     * already set when these lookups happen.
     */
    private final View photoView = findView(
        itemView, R.id.client_search_home_photo
    );
    private final View nearbyView = findView(
        itemView, R.id.client_search_home_nearby
    );

    public NearbyMapHolder(
        final @NonNull SearchHomeListAdapter controller,
        final @NonNull ViewGroup parent) {
      super(controller, parent, R.layout.client_search_home_map);

      // The nearby area and the photo area in the map layout lead to different pages.
      nearbyView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          final ClientSearchHomePage page = (ClientSearchHomePage) getController();
          if (page == null) {
            return;
          }
          page.openNearby();
        }
      });

      photoView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          final ClientSearchHomePage page = (ClientSearchHomePage) getController();
          if (page == null) {
            return;
          }
          page.openPhotoMap();
        }
      });
    }

    @Override
    protected boolean bindItemWithController(
        final @NonNull Object item, final @NonNull LayoutInflater inflater,
        final @NonNull ModelHost host, final @NonNull ModelView modelView) {
      // Nothing from the item is bound; the map row's content comes from its layout alone.
      return false;
    }
  }

  private class HotListHolder
      extends ItemViewHolder<List<MultiIconData<String>>, SearchHomeListAdapter> {
    /**
     * Like the fields above, this is looked up after the super constructor has inflated the shared
     * list layout.
     */
    final RecyclerView listView = (RecyclerView) findView(itemView, R.id.common_ListView);

    public HotListHolder(
        final @NonNull SearchHomeListAdapter controller,
        final @NonNull ViewGroup parent) {
      super(controller, parent, R.layout.common_list_view);
      // The nested list scrolls sideways inside a single full-width grid row.
      this.listView.setLayoutManager(
          new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    protected boolean bindItemWithController(
        final @NonNull List<MultiIconData<String>> item, final @NonNull LayoutInflater inflater,
        final @NonNull ModelHost host, final @NonNull ModelView modelView) {
      // A fresh adapter is built on each bind, so cell sizes follow the size of the list being
      // bound.
      final HotSearchAdapter adapter = new HotSearchAdapter(SearchHomeFragment.this, item);
      this.listView.setAdapter(adapter);
      return false;
    }
  }

  /**
   * Each cell's width is the screen width divided by the item count, with the count capped at 4.
   * The height is that width, capped by client_search_home_hot_height. Example: a 1080px screen
   * with 6 items gives a width of 270; a height dimension of 300px then gives a height of 270.
   * With 2 items the width is 540. If the page or activity is missing, both sizes stay 0.
   */
  private class HotSearchAdapter
      extends ListPresenter<MultiIconData<String>, SearchCache, SearchHomeFragment> {
    private final int itemWidth;
    private final int itemHeight;
    @NonNull
    private final List<MultiIconData<String>> hotItems;

    protected HotSearchAdapter(
        final @NonNull SearchHomeFragment controller,
        final @NonNull List<MultiIconData<String>> items) {
      super(controller, new ItemAdapter.ItemClickHandler<MultiIconData<String>, SearchHomeFragment>(
          controller, controller.getRecyclerView()) {

        @Override
        public void onItemClick(
            final int adapterPosition, final @Nullable MultiIconData<String> item,
            final @NonNull SearchHomeFragment controller) {
          // Clicks on hot items are passed to the fragment's shared click adapter, so they follow
          // the same id dispatch as the main list.
          controller.clickAdapter.onItemClick(adapterPosition, item, controller);
        }
      });
      final ClientSearchHomePage page = (ClientSearchHomePage) controller.getOwner();

      int it = 0, ih = 0;

      if (page != null) {
        final Activity hostActivity = page.getHostActivity();

        if (hostActivity != null) {
          final Resources resources = hostActivity.getResources();
          final int screenWidth = resources.getDisplayMetrics().widthPixels;
          // Requires a non-empty list; addAbilitySearches only creates this row when the list has
          // entries.
          it = screenWidth / Math.min(4, items.size());

          final int i =
              resources.getDimensionPixelOffset(R.dimen.client_search_home_hot_height);
          ih = Math.min(it, i);
        }

      }

      itemWidth = it;
      itemHeight = ih;
      hotItems = items;
    }

    @NonNull
    @Override
    protected List<? extends ViewTypeItem<MultiIconData<String>>> buildItems(
        final @NonNull SearchCache model) {
      List<ViewTypeItem<MultiIconData<String>>> items = new ArrayList<>();
      // The rows come from the list given to the constructor; the model argument is not read.
      for (final MultiIconData<String> item : hotItems) {
        items.add(new ViewTypeItem<>(HotItemHolder.class, item));
      }
      return items;
    }

    @Override
    protected ItemViewHolder createHolder(
        final @NonNull Class itemViewClass, final @NonNull SearchHomeFragment controller,
        final @NonNull ViewGroup group, final @NonNull ViewGroup.LayoutParams params) {
      // The hot list has only one item type, so every holder is a HotItemHolder sized by the
      // constructor's computed dimensions.
      return new HotItemHolder(this, group, itemWidth, itemHeight);
    }
  }

  private class HotItemHolder
      extends JumpIconFlipperItem<String> {

    public HotItemHolder(
        final @NonNull ItemAdapter controller, final @NonNull ViewGroup parent,
        final int itemWidth, final int itemHeight) {
      super(controller, parent, null);
      // The item box is resized so that roughly four cells fill the screen width.
      final View box = findView(itemView, R.id.common_jump_item_box);
      final ViewGroup.LayoutParams bp = box.getLayoutParams();
      bp.width = itemWidth;
      bp.height = itemHeight;
      box.setLayoutParams(bp);
    }
  }

  private class FavoriteClickListener
      implements FavoriteViewHolder.ItemClickListener<FavoriteItem> {

    @Override
    public void onItemClick(final @NonNull FavoriteItem item) {
      final ClientSearchHomePage page = (ClientSearchHomePage) SearchHomeFragment.this.getOwner();
      if (page == null) {
        return;
      }
      final FragmentActivity context = page.getHostActivity();
      if (context == null) {
        return;
      }
      // A favorite's key is used as a URI string and routed by FragmentFactory's default handling.
      FragmentFactory.handleUriDefault(page, context, Uri.parse(item.getKey()));
    }
  }

  private class SearchCallback
      implements SearchHistoryListener {

    @Override
    public void onDetailClick(final @NonNull String keyWord) {
      final ClientSearchHomePage page = (ClientSearchHomePage) SearchHomeFragment.this.getOwner();
      if (page == null) {
        return;
      }
      page.searchByKeyword(keyWord);
    }

    @Override
    public void onBookClick(final @NonNull String keyWord, final long groupId) {
      final ClientSearchHomePage page = (ClientSearchHomePage) SearchHomeFragment.this.getOwner();
      if (page == null) {
        return;
      }
      page.searchByBookId(keyWord, groupId);
    }

    @Override
    public boolean isFavorite(final @NonNull String keyword) {
      // Reads the flag from the fragment's current SearchCache rather than from the page.
      return getModel().hasSearchFavorite(keyword);
    }

    @Override
    public boolean setFavorite(final @NonNull String keyword, final boolean set) {
      final ClientSearchHomePage page = (ClientSearchHomePage) getOwner();
      if (page != null) {
        boolean result = page.resolveFlag(keyword, set);
        // This branch runs only when an unset was asked for and resolveFlag returned false. The
        // model is then reset so the list, which shows only favorited recent searches, can be
        // rebuilt.
        if (result == set && !set) {
          SearchHomeFragment.this.resetSearch(keyword);
        }
        return result;
      }
      return false;
    }

    /**
     * Requests to go to the input are ignored on the home screen.
     */
    @Override
    public void onToInputClick(final String s) {
    }
  }

  private class SearchSpanSizeLookup
      extends GridLayoutManager.SpanSizeLookup {
    @Override
    public int getSpanSize(final int position) {
      // A negative position, such as RecyclerView's NO_POSITION of -1, gets a single span without
      // asking the adapter.
      if (position < 0) {
        return 1;
      }

      // favorite object icons take a single span
      final Class viewTypeClass =
          getOrCreateAdapter().getViewTypeClass(getOrCreateAdapter().getItemViewType(position));
      if (FavoriteIconItemHolder.class == viewTypeClass) {
        return 1;
      }

      // Every other item takes all five spans, a full row.
      return 5;
    }
  }
}
