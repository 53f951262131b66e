/*
 * Fragment view base for a tab strip above a swipeable pager. createView inflates the layout,
 * turns swiping on and registers with the default EventBus, and onDestroyView unregisters and
 * detaches the pager adapter, so the two calls must be paired. A FragmentHolder event can turn
 * swiping off while the matching page is active, keeping the user on that tab.
 */
package com.melvario.yomemory.common.ui;

import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.ui.holder.FragmentHolder;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.MvcPagerAdapter;
import org.melvario.ui.YoViewPager;

/** Base tab pager controller. */
public abstract class TabPagerController<M extends StatefulModel> extends FragmentView<M> {
  private TabLayout tabLayout;
  private YoViewPager pager;

  public TabPagerController(@NonNull FragmentController<M, ?> controller) {
    super(controller);
  }

  @Override
  public ViewGroup createView(@NonNull LayoutInflater inflater, final ViewGroup container) {
    ViewGroup root = (ViewGroup) inflater.inflate(getLayoutId(), null);
    this.tabLayout = (TabLayout) root.findViewById(getTabLayoutId());
    this.pager = (YoViewPager) root.findViewById(getPagerId());
    pager.setSwipeEnabled(true);
    EventBus.getDefault().register(this);
    return root;
  }

  @Override
  public void onDestroyView() {
    EventBus.getDefault().unregister(this);
    YoViewPager pager = getPager();
    if (pager != null) {
      // Setting a null adapter makes the pager let go of the old one.
      pager.setAdapter(null);
    }
  }

  protected abstract MvcPagerAdapter createAdapter();

  protected int getLayoutId() {
    return R.layout.common_tab_down_page;
  }

  protected int getTabLayoutId() {
    return R.id.common_tab_box;
  }

  protected int getPagerId() {
    return R.id.common_tab_pagers;
  }

  protected TabLayout getTabLayout() {
    return tabLayout;
  }

  protected final YoViewPager getPager() {
    return pager;
  }

  @Subscriber(mode = ThreadMode.ASYNC)
  private void onLockTabRequested(FragmentHolder h) {
    MvcPagerAdapter adapter = createAdapter();
    if (adapter == null) return;
    int count = adapter.getCount();
    for (int i = 0; i < count; i++) {
      if (h.getController() == adapter.getController(i)) {
        // An active holder turns swiping off and an inactive one turns it back on; a holder that
        // matches no page changes nothing.
        getPager().setSwipeEnabled(!h.isActive());
        return;
      }
    }
  }
}
