/*
 * Base view for book-info pages that show the book in two tabs: basic text info at position 0 and
 * the front cover at position 1. createView only inflates the tab box and pager and stores them
 * for subclasses. Subclasses install a BookTabAdapter on model events, while the base onModelEvent
 * only asks the owning BookInfoPage to rebuild its toolbar. The adapter builds each page from the
 * current model's book, and subclasses supply only the cover Uri.
 */
package com.melvario.yomemory.common.book.ui.book.info;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.AddonInfo;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.Book;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.adapter.DataSource;
import org.melvario.util.ObjectUtils;

public abstract class BookTabbedView<B, M extends BookInfoState<B>> extends FragmentView<M> {

    /**
     * Both tab titles are read once, when the class loads. YomApp.getApp must therefore be ready
     * by then, and a later change of locale does not update them.
     */
    private static final String frontCoverTitle = YomApp.getApp().getString(R.string.book_remote_front_cover);
    private static final String basicInfoTitle = YomApp.getApp().getString(R.string.book_remote_basic_info);
    protected ViewPager viewPager;
    protected TabLayout tabLayout;

    public BookTabbedView(@NonNull FragmentController<M, ?> controller) {
        super(controller);
    }

    @Override
    public final ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup parent) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.common_tab_down_page, null);
        tabLayout = (TabLayout) root.findViewById(R.id.common_tab_box);
        viewPager = (ViewPager) root.findViewById(R.id.common_tab_pagers);

        return root;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        BookInfoPage page = (BookInfoPage) getOwner();
        if (page == null) {
            return;
        }
        page.initViews();
    }

    @Override
    public void onDestroyView() {

    }

    /**
     * The pages are plain Views. instantiateItem returns the view it adds, isViewFromObject
     * matches by identity, and destroyItem removes that same view.
     */
    abstract class BookTabAdapter extends PagerAdapter implements DataSource {
        @Override
        public CharSequence getPageTitle(int position) {
            return titleOf(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public B getItem(int position) {
            // Every position returns the same book info, since both tabs show one book.
            return getModel().getBookInfo();
        }

        @Nullable
        public BookTabbedView getTabbedView() {
            return BookTabbedView.this;
        }

        @Nullable
        @Override
        public Object getController() {
            // The controller reported to DataSource users is the enclosing tabbed view.
            return getTabbedView();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        protected abstract Uri getCoverUri();

        // tab 0 shows the basic info, the other tab the front cover
        public final String titleOf(int position) {
            if (position == 0)
                return basicInfoTitle;
            return frontCoverTitle;
        }

        public View createPage(ViewGroup container, int position) {
            // A missing owner or host activity gives null, and nothing is added to the container.
            BookInfoPage owner = (BookInfoPage) getOwner();
            if (owner == null) {
                return null;
            }
            FragmentActivity activity = owner.getHostActivity();
            if (activity == null) {
                return null;
            }
            // The inflater comes from the host activity, so the pages use the activity's theme.
            LayoutInflater inflater = LayoutInflater.from(activity);
            View page;
            // Position 0 is the text page and any other position is the cover, matching titleOf.
            if (position == 0) {
                page = createTextPage(inflater);
            } else {
                page = createCoverPage(inflater);
            }
            // The pages are inflated with a null parent, so their XML layout params are dropped.
            // They are added here with MATCH_PARENT in both directions instead.
            container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private View createTextPage(@NonNull LayoutInflater inflater) {
            // The book must already be loaded, since its author, title and description are read
            // without null checks.
            Book book = getModel().getBook();
            View page = inflater.inflate(R.layout.book_info_text, null);

            TextView title = (TextView) page.findViewById(R.id.book_info_book_title);
            TextView author = (TextView) page.findViewById(R.id.book_info_author_name);
            author.setText(book.getAuthorInfo().getName());

            title.setText(book.getDisplayTitle(page.getContext()));

            View desc = page.findViewById(R.id.book_info_desc_box);
            if (ObjectUtils.isEmpty(book.getDescription())) {
                desc.setVisibility(View.GONE);
            } else {
                desc.setVisibility(View.VISIBLE);
                ((TextView) page.findViewById(R.id.book_info_book_desc)).setText(book.getDescription()
                );
            }

            View version = page.findViewById(R.id.book_info_version_box);
            AddonInfo info = book.getEditVersion();
            // The version box is hidden when the book has no edit version.
            if (info != null) {
                version.setVisibility(View.VISIBLE);
                TextView code = (TextView) page.findViewById(R.id.book_info_version_code);
                // When name and code are equal, only the name is shown. Otherwise, for example,
                // name "2.1" and code "7" give "2.1 (v7)".
                if (ObjectUtils.equalsStrings(info.getName(), info.getCode())) {
                    code.setText(info.getName());
                } else {
                    code.setText(info.getName() + " (v" + info.getCode() + ")");
                }

                ((TextView) page.findViewById(R.id.book_info_version_desc)).setText(info.getDescription());
            } else {
                version.setVisibility(View.GONE);
            }
            return page;
        }

        View createCoverPage(@NonNull LayoutInflater inflater) {
            View front = inflater.inflate(R.layout.book_info_frontcover, null);
            ImageView cover = (ImageView) front.findViewById(R.id.book_info_front_cover_view);
            Uri uri = getCoverUri();
            if (uri == null) {
                cover.setImageResource(R.drawable.app_empty);
            } else {
                cover.setImageURI(uri);
            }
            return front;
        }

        /**
         * The count is fixed at 2, matching the two branches of titleOf and createPage.
         */
        public int getPageCount() {
            return 2;
        }
    }
}
