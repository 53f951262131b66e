/*
 * Home screen that switches page fragments from a radio-button tab bar. initTabs runs from
 * onCreate and builds one fragment per tab up front, keyed by the tab's view id and paired with an
 * event name. Checking a tab looks up that pair, records the event through the app's data store
 * and replaces the content container with the stored fragment. If any page cannot be built, the
 * error is logged and the activity finishes instead of showing a partial tab bar.
 */
package com.melvario.yomemory.common.home;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.widget.RadioGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SingletonActivity;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.ui.book.BookListPage;
import com.melvario.yomemory.common.config.AppConfigPage;
import com.melvario.yomemory.common.search.ClientSearchHomePage;

import java.util.HashMap;
import java.util.Map;

import org.melvario.model.Pair;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.StatefulModel;
import org.melvario.util.LogUtil;

public class MainActivity extends SingletonActivity {

    /**
     * Tab view id to (event name, fragment); the fragments are created once, so going back to a
     * tab re-adds the same instance.
     */
    private Map<Integer, Pair<String, ? extends FragmentController>> fragments = new HashMap<>();

    @Override
    public void reload() {
        // Hands this activity and its own class to startAndFinish.
        startAndFinish(this, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity_frame);

        initTabs();
    }

    private void initTabs() {
        final RadioGroup tabg = (RadioGroup) findViewById(R.id.home_tab);
        // Without a tab group in the layout no pages are built and no listener is set.
        if (tabg == null)
            return;
        // Catches more than the two declared reflection exceptions, so a runtime failure inside
        // createModel also ends the activity.
        try {
            fragments.put(R.id.home_tab_book, createFragment("main.showBookList", BookListPage.class));
            fragments.put(R.id.home_tab_search, createFragment("main.showSearch", ClientSearchHomePage.class));
            fragments.put(R.id.home_tab_mine, createFragment("main.showConfig", AppConfigPage.class));
        } catch (Exception e) {
            LogUtil.wtf(MainActivity.class.getSimpleName(), "init main tab fragment failed", e);
            this.finish();
            return;
        }
        tabg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // An id with no entry returns here, leaving the begun transaction uncommitted.
                final Pair<String, ? extends FragmentController> pair = fragments.get(checkedId);
                if (pair == null)
                    return;
                final FragmentController fragment = pair.getSecond();
                YomApp.getApp().getDataStore().trackEventWithParams(MainActivity.this, pair.getFirst(), null);
                fragmentTransaction.replace(R.id.home_content, fragment);
                fragmentTransaction.commit();
            }
        });
        // Must come after the listener is set: checking the book tab fires onCheckedChanged, which
        // is what loads the first page and logs its event.
        tabg.check(R.id.home_tab_book);
    }

    private <M extends StatefulModel, P extends FragmentController<M, ?>> Pair<String, P> createFragment(
            @NonNull final String path, @NonNull final Class<P> clazz)
            throws IllegalAccessException, InstantiationException {
        // Reflection requires each page class to have an accessible no-argument constructor.
        final P fragment = clazz.newInstance();
        // Each page gets a model built from a null Uri, packed into its arguments before the
        // fragment is ever attached.
        fragment.setArguments(fragment.createModelArguments(this, fragment.createModel((Uri) null)));
        return new Pair<>(path, fragment);
    }

    @Override
    @Nullable
    public Toolbar getToolbar() {
        // No toolbar on the home screen.
        return null;
    }

}
