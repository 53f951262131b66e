/*
 * Lists the app's module entries that can serve as a book home page and lets the user pick one in
 * a recycler list. The adapter filters the layout's action list once, when it is built, and keys
 * each row by the entry's code. Picking a row passes that code to the controller's setPickUrl,
 * which stores it as the home link and marks it selected. Each row view shows the entry's name and
 * an optional description, and exposes a selector that reflects the selection.
 */
package com.melvario.yomemory.common.book.ui.book.home;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.BasicActivity;
import com.melvario.yomemory.common.app.ModuleEntry;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.ui.chapter.BookChapterViewerPage;
import com.melvario.yomemory.common.ui.RecyclerListController;
import com.melvario.yomemory.common.ui.pick.PickAdapter;
import com.melvario.yomemory.common.ui.pick.PickController;
import com.melvario.yomemory.common.ui.pick.PickItem;
import com.melvario.yomemory.common.ui.pick.PickSelection;
import com.melvario.yomemory.common.ui.pick.PickViewHolder;

import org.melvario.model.DrawableFactory;
import org.melvario.mvc.FragmentController;
import org.melvario.ui.Selectable2;
import org.melvario.ui.ViewBinder;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class BookHomePickDelegate extends RecyclerListController<ModuleEntry, BookHomePickController>
        implements PickItem<String, BookHomePickController> {

    @Override
    @NonNull
    public BookHomePickController getPickSelection() {
        return super.getModel();
    }

    protected BookHomePickDelegate(@NonNull final FragmentController<BookHomePickController, ?> host) {
        super(host);
    }

    @Override
    protected ItemAdapter createAdapter() {
        return newPickAdapter();
    }

    /**
     * Returns null while the delegate has no owner; an owner of any type other than
     * BookHomePickPage fails the cast.
     */
    protected BookHomePickAdapter newPickAdapter() {
        final BookHomePickPage recycler = (BookHomePickPage) getOwner();
        if (recycler == null)
            return null;
        return new BookHomePickAdapter(this, recycler, getRecyclerView());
    }

    private class BookHomePickAdapter
            extends PickAdapter<String, ModuleEntry, BookHomePickController, BookHomePickDelegate, BookHomePickViewHolder> {
        /**
         * 数据列表
         */
        private List<ModuleEntry> items;

        protected BookHomePickAdapter(@NonNull final BookHomePickDelegate interaction,
                                      final PickController<String, BookHomePickController> pageRecycler,
                                      @NonNull final RecyclerView recyclerView) {
            super(interaction, pageRecycler, recyclerView);

            setListener(new SelectionListener<String, ModuleEntry>() {

                @Override
                public boolean
                onSelectionChanged(@NonNull final String s, @NonNull final ModuleEntry value,
                                   final boolean selected) {
                    // Only a selection stores a home link and refreshes the list; deselecting a
                    // row changes nothing here, and the listener always returns false.
                    if (selected) {
                        BookHomePickDelegate.this.getModel().setPickUrl(value.getCode());
                        pageRecycler.notifyChanged();
                    }
                    return false;
                }
            });

            // The entries come from the layout of the owner of the book's store, so the list
            // depends on the current book.
            final List<ModuleEntry> allEntries = interaction.getModel().getBook().getStore().getOwner().getLayout()
                                                           .listActions();

            items = new ArrayList<>();
            for (final ModuleEntry entry : allEntries) {
                // 只获取 BookFragment
                if (!entry.isBookFragment())
                    continue;

                // Activty 必须是 BasicActiviy 且 非cacheable 且 不是 MvcFragment
                final Class<?> activityClazz = entry.getActivityClass();
                // The activity check compares classes by identity, so an entry whose activity is a
                // subclass of BasicActivity is dropped. Example: an entry with activity
                // BasicActivity that is not cacheable, not an MvcFragment and whose fragment is
                // not BookChapterViewerPage or a subclass of it is kept; changing any one of these
                // drops it.
                if (BasicActivity.class != activityClazz || entry.isCacheable() || entry.isMvcFragment() ||
                    BookChapterViewerPage.class.isAssignableFrom(entry.getFragmentClass()))
                    continue;

                items.add(entry);
            }
        }

        @Nullable
        protected PickViewHolder createItemView(final ViewGroup parent, final int viewType,
                                                @NonNull final PickItem interaction,
                                                @NonNull final LayoutInflater inflater) {
            return createViewHolder(parent, viewType, (BookHomePickDelegate) interaction, inflater);
        }

        @Nullable
        protected BookHomePickViewHolder
        createViewHolder(final ViewGroup parent, final int viewType, @NonNull final BookHomePickDelegate controller,
                         @NonNull final LayoutInflater inflater) {
            return new BookHomePickViewHolder(this, parent);
        }

        @Nullable
        @Override
        protected String getKey(final int position) {
            // The key is the entry's code, the same string setPickUrl receives, so a row shows as
            // selected when its code matches a picked item.
            return getItemName(position);
        }

        @Nullable
        protected String getItemName(final int position) {
            return getItemAt(position).getCode();
        }

        @Override
        public Object getItem(final int position) {
            return getItemAt(position);
        }

        /**
         * Positions index the filtered list; a position outside zero to size minus one makes the
         * list throw.
         */
        public ModuleEntry getItemAt(final int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class BookHomePickViewHolder
            extends PickViewHolder<String, ModuleEntry, BookHomePickController, BookHomePickDelegate, BookHomePickAdapter> {
        /**
         * 标题
         */
        private final TextView titleView = (TextView) findView(itemView, R.id.book_home_pick_name);
        /**
         * 副标题
         */
        private final TextView descView = (TextView) findView(itemView, R.id.book_home_pick_desc);
        private final Selectable2 checkBox;

        protected BookHomePickViewHolder(final BookHomePickAdapter adapter, final ViewGroup parent) {
            super(adapter, parent, R.layout.book_home_pick_list_item, true);

            // Field initializers have run by this point, after the super constructor built
            // itemView, so descView is set. It stays hidden until bindData finds a non-empty
            // description.
            descView.setVisibility(View.GONE);

            // Binds the box to two drawables and the radio to a text color, and combines them into
            // the single selector that getSelector returns.
            checkBox = ViewBinder.build(itemView, true, R.id.book_home_pick_box, R.id.book_home_pick_radio, 0,
                    ViewBinder.createDrawableBinding(itemView, R.id.book_home_pick_box,
                            BookNavigator.shadowDrawable, BookNavigator.shadowSelectedDrawable),
                    ViewBinder.createTextColorBinding(itemView, R.id.book_home_pick_radio, 0, R.color.colorAccent));
        }

        @Nullable
        @Override
        public Selectable2 getSelector() {
            return checkBox;
        }

        @Override
        protected boolean bindData(@NonNull final ModuleEntry item, @NonNull final LayoutInflater inflater,
                                   @NonNull final BookHomePickDelegate controller) {
            titleView.setText(DrawableFactory.resolve(item.getNameDesc()));
            // Resolved on every bind because rows are reused; an empty description hides the view
            // again, so a reused row does not keep an earlier entry's text.
            final String desc = DrawableFactory.resolve(item.getSubConfig());
            if (!ObjectUtils.isEmpty(desc)) {
                descView.setText(desc);
                descView.setVisibility(View.VISIBLE);
            } else
                descView.setVisibility(View.GONE);
            return false;
        }
    }
}
