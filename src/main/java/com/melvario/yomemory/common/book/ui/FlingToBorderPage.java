/*
 * Hosts one controller fragment, built from a FragmentRequest in the arguments, inside a
 * single-page ViewPager and turns swipes into EventBus posts. The request is read in onCreate so
 * that onCreateView can build the pager from it. With no request, or when no controller is
 * created, the pager is left without an adapter.
 */
package com.melvario.yomemory.common.book.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.util.SwipeUtil;

import org.simple.eventbus.EventBus;

public class FlingToBorderPage extends Fragment {
    private ViewPager pager;
    private FragmentFactory.FragmentRequest request;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Stays null when the fragment has no arguments, and then no page is shown.
            request = (FragmentFactory.FragmentRequest) arguments.getParcelable("fling_to_border_request");
        }

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.common_view_pager, null);
        pager = (ViewPager) layout.findViewById(R.id.common_view_pager);
        if (null != request) {
            setupPager();
        }
        return layout;
    }

    private void setupPager() {
        final Fragment page = FragmentFactory.createController(this, request);
        if (page == null) return;
        // The adapter always returns the same fragment instance for its single position.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return page;
            }

            @Override
            public int getCount() {
                return 1;
            }
        });
        SwipeUtil.bindSwipeToPager(pager, new SwipeUtil.SwipeListener() {
            @Override
            public void onSwipe(int alignment) {
                // Only alignments 3 and 5 are forwarded; any other value is ignored.
                if (3 == alignment) {
                    postPageEvent(alignment);
                } else if (5 == alignment) {
                    postPageEvent(alignment);
                }
            }
        });
    }

    /**
     * Posts the request paired with the alignment on the default EventBus, without a tag.
     */
    void postPageEvent(int alignment) {
        EventBus.getDefault().post(new SwipeUtil.FragmentRequestEntry(request, alignment));
    }
}
