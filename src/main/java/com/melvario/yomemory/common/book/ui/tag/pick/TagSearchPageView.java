/*
 * Shows a tag search page: a name field with a search button, and below it either a four-column
 * grid of matching tag objects or a no-result view. Pressing search stores the typed name in the
 * TagPickRequest model and asks the owning TagSearchPage to reload. When the model then reports an
 * event, onModelEvent toggles the grid and no-result views and installs a fresh TagResultAdapter
 * over the model's object list. Tapping a result goes through SearchClickListener, which asks the
 * page to open an editor for that object.
 */
package com.melvario.yomemory.common.book.ui.tag.pick;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.ui.decoration.GridDividerDecoration;
import com.melvario.yomemory.common.ui.pick.PickAdapter;
import com.melvario.yomemory.common.ui.pick.PickView;

import org.melvario.model.DynamicObject;
import org.melvario.mvc.Model;

import java.util.List;

public class TagSearchPageView extends PickView<BookItemDescriptor, TagPickRequest> {

    private EditText searchInput;

    private RecyclerView resultList;

    private View noResultView;

    protected TagSearchPageView(@NonNull final TagSearchPage page) {
        super(page);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        final FragmentActivity activity = getActivity();
        // Without an activity, no view is built, null is returned and the view fields below stay
        // unset.
        if (activity == null) {
            return null;
        }
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.tag_search, null);

        searchInput = (EditText) view.findViewById(R.id.tag_search_NameInput);
        view.findViewById(R.id.tag_search_SearchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text goes to the model before the reload below, so the page lists the
                // objects for this name.
                getModel()
                        .setName(searchInput.getText().toString());
                ((TagSearchPage) getOwner()).loadDataAsync("search");
            }
        });
        noResultView = view.findViewById(R.id.tag_search_NoResult);
        resultList = (RecyclerView) view.findViewById(R.id.tag_search_ResultList);
        // The layout manager and divider are set once here; later events only swap the adapter.
        resultList.setLayoutManager(new GridLayoutManager(activity, 4));
        resultList.addItemDecoration(new GridDividerDecoration(activity));

        return view;
    }

    @Override
    public void onModelEvent(@Nullable Model.BaseEvent event) {
        // Returns early when there is no owner or no activity; the views used below are the ones
        // set in createView, so this assumes createView has already run.
        if (getOwner() == null) {
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // An empty object list shows the no-result view and hides the grid. Any result shows the
        // grid with a new adapter built on every event, so the adapter takes the list the model
        // holds at that moment.
        if (getModel().getObjects().isEmpty()) {
            noResultView.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
        } else {
            noResultView.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
            resultList.setAdapter(new TagResultAdapter(this));
        }
    }


    @Override
    public void onDestroyView() {

    }

    /**
     * Lists the model's objects by position in the result grid and uses a SearchClickListener as
     * its item filter.
     */
    private static class TagResultAdapter extends TagPickListAdapter<TagPickRequest, TagSearchPageView,
            TagPickViewHolder.TagPickGridItemHolder<TagPickRequest, TagSearchPageView, ?>> {

        private final List<DynamicObject> items;

        protected TagResultAdapter(final TagSearchPageView view) {
            super(view, view.resultList);
            // Holds whatever list getObjects returned at construction; getItemCount and getItemAt
            // read only this list.
            items = view.getModel().getObjects();
            // The inner listener is created through the page view, so it reaches that view's owner
            // when an item is tapped.
            setFilter(view.new SearchClickListener());
        }

        @Nullable
        @Override
        protected TagPickViewHolder.TagPickGridItemHolder<TagPickRequest, TagSearchPageView, ?> createViewHolder(
                final ViewGroup parent, final int viewType, @NonNull final TagSearchPageView view, @NonNull final
        LayoutInflater inflater) {
            // The model's single flag becomes the holder's selectable flag, which chooses
            // between the radio and check box views.
            return TagPickViewHolder.create(this, view.getModel().isSingle(), parent);
        }


        @Override
        public Object getItem(final int position) {
            return getItemAt(position);
        }

        public DynamicObject getItemAt(final int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Serves as the adapter's item filter but returns true on both paths; its effect is opening
     * the editor for the item.
     */
    private class SearchClickListener implements PickAdapter.ItemFilter<DynamicObject> {

        @Override
        public boolean accept(final int position, @NonNull final DynamicObject item) {
            final TagSearchPage page = (TagSearchPage) getOwner();
            // When the page is gone the item is still accepted, but no editor opens.
            if (page == null) {
                return true;
            }
            page.openEditor(item);
            return true;
        }
    }
}
