/*
 * Builds the filter area of a map pick page, choosing a layout by whether the tag filter has
 * loaded. It then fills that layout with an optional row of up to three book checkboxes, followed
 * by either the tag filter views from the base or an error tip with buttons. Tapping a book row
 * toggles that book in the shared BookSelection, then calls refreshFilter and the page's
 * refreshAfterPick. The "more" link and the tip's retry button go through the abstract hooks
 * getPageHost, refreshFilter and reloadFilter that subclasses supply. The error tip loader is
 * created lazily on first use and then kept for later calls.
 */
package com.melvario.yomemory.common.book.ui.filter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.ui.tag.node.TagFilterBase;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.FragmentView;
import org.melvario.ui.DialogOptions;
import org.melvario.ui.TipAction;
import org.melvario.ui.TipViewBuilder;

public abstract class MapFilterPagePlug<M extends PageBase & PickSource<?>> extends
        PickPresenterBase<M> {
    /**
     * Stays null until attachTipView first finds an owner controller; after that the same loader
     * is reused for every tip view.
     */
    private ErrorTipLoader errorTipLoader = null;

    public MapFilterPagePlug(
            @NonNull FragmentView<M> container,
            @NonNull TagFilterBase<M> base) {
        super(container, base);
    }

    @Override
    @NonNull
    public FilterLayoutSpec getRenderer() {
        // Both branches share the scroll-hide and always-show ids and differ only in the last
        // container: the pager box when the filter is loaded, the tip box otherwise, matching the
        // branch showPicker takes on the same flag.
        if (getController().getModel().getPickState().getTagFilter().isLoaded()) {
            return new FilterLayoutSpec(R.layout.map_filter_with_pager,
                    R.id.map_filter_scroll_hide_box,
                    R.id.map_filter_always_show_box, R.id.map_filter_pagers);
        } else {
            return new FilterLayoutSpec(R.layout.map_filter_with_tip,
                    R.id.map_filter_scroll_hide_box,
                    R.id.map_filter_always_show_box, R.id.map_filter_tip_box);
        }
    }

    @Override
    public void showPicker(
            @NonNull Activity activity,
            @NonNull List<View> scrollHide,
            @NonNull List<View> alwaysShow,
            View holder) {
        // The book row, followed by a divider, goes into the views that hide on scroll; both are
        // skipped when createBookPickView returns null.
        final View chapter = createBookPickView(activity);
        if (chapter != null) {
            scrollHide.add(chapter);
            scrollHide.add(LayoutInflater.from(activity)
                    .inflate(R.layout.horizontal_shadow_divider, null));
        }
        if (getController().getModel().getPickState().getTagFilter().isLoaded()) {
            base.attach(activity, scrollHide, alwaysShow, holder);
        } else {
            // The holder must be a ViewGroup, because attachTipView casts it in order to add the
            // tip.
            attachTipView(holder);
        }
    }

    protected View createBookPickView(@NonNull Activity activity) {
        final FragmentView<M> container = getController();
        final BookSelection selection = container.getModel().getPickState().getSelection();
        // With zero or one book there is nothing to choose between, so no row is shown.
        if (selection.getBooksById().keySet().size() <= 1) {
            return null;
        }

        final ViewGroup listBox = (ViewGroup) LayoutInflater.from(activity)
                .inflate(R.layout.map_layer_pick_book_filter, null);
        final View more = container.findView(listBox, R.id.map_layer_pick_book_more);
        final List<EncryptedBook> books = new ArrayList<>(selection.getBooksById().values());
        List<EncryptedBook> pickBooks = new ArrayList<>();

        // Up to three books are shown in map order. With more, selected books come first and the
        // list is cut to three. Example: five books with the second and fourth selected give the
        // order 2, 4, 1, 3, 5, then 2, 4, 1 are shown, and "more" leads to the full picker.
        if (books.size() <= 3) {
            more.setVisibility(View.GONE);
            pickBooks.addAll(books);
        } else {
            more.setVisibility(View.VISIBLE);

            // selected books first, then the rest
            for (EncryptedBook book : books) {
                if (selection.isSelected(book.getSequence())) {
                    pickBooks.add(book);
                }
            }
            for (EncryptedBook book : books) {
                if (!selection.isSelected(book.getSequence())) {
                    pickBooks.add(book);
                }
            }

            // The else branch only runs when books.size() is above three, so the range 0 to 3
            // always exists.
            pickBooks = pickBooks.subList(0, 3);

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMoreClicked();
                }
            });
        }

        bindBookPicks(listBox, pickBooks);
        return listBox;
    }

    private void bindBookPicks(
            @NonNull ViewGroup listBox,
            @NonNull List<EncryptedBook> books) {
        final BookSelection selection =
                getController().getModel().getPickState().getSelection();

        final View boxView1 = listBox.findViewById(R.id.map_layer_pick_book1);
        final View boxView2 = listBox.findViewById(R.id.map_layer_pick_book2);
        final View boxView3 = listBox.findViewById(R.id.map_layer_pick_book3);

        // Callers pass at least two books, because createBookPickView returns early for one or
        // none. Slots without a book are hidden, so two books leave the third slot gone.
        bindBookPick(selection, boxView1, books.get(0));
        if (books.size() >= 2) {
            bindBookPick(selection, boxView2, books.get(1));
        } else {
            boxView2.setVisibility(View.GONE);
        }
        if (books.size() >= 3) {
            bindBookPick(selection, boxView3, books.get(2));
        } else {
            boxView3.setVisibility(View.GONE);
        }
    }

    private void bindBookPick(
            @NonNull final BookSelection selection,
            @NonNull final View listItem,
            @NonNull final EncryptedBook book) {
        final ImageView frontCover = (ImageView) listItem
                .findViewById(R.id.book_list_item_front_cover);
        final TextView bookTitle = (TextView) listItem.findViewById(R.id.book_list_item_book_name);
        bookTitle.setText(book.getDisplayTitle(listItem.getContext()));
        final RadioButton radio = (RadioButton) listItem
                .findViewById(R.id.book_list_pick_radio_view);
        radio.setVisibility(View.GONE);

        final CheckBox checkBox = (CheckBox) listItem.findViewById(R.id.book_list_pick_check_view);
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(selection.isSelected(book.getSequence()));
        // The checkbox does not take taps itself; the surrounding box handles them and sets both
        // the checkbox and the selection, keeping the two in step.
        checkBox.setClickable(false);
        listItem.findViewById(R.id.book_list_pick_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is taken from the selection, not from the checkbox, so a toggle
                // always inverts what the model holds. The filter is refreshed before the page is
                // told to redraw.
                final boolean selected = selection.isSelected(book.getSequence());
                checkBox.setChecked(!selected);
                selection.setSelected(book.getSequence(), !selected);
                refreshFilter();
                final PickPageHolder holder = getPageHost();
                if (holder != null) {
                    holder.getPage().refreshAfterPick();
                }
            }
        });
        // load cover image
        final File imageFile = BookFileUtil.getCoverImageFile((Book) book);
        frontCover.setImageURI(imageFile != null && imageFile.exists() ?
                Uri.fromFile(imageFile) :
                null);
    }

    /**
     * The filter is refreshed even when there is no page host; the full picker opens only when a
     * host exists.
     */
    public void onMoreClicked() {
        refreshFilter();
        final PickPageHolder holder = getPageHost();
        if (holder != null) {
            holder.getPage().openPicker();
        }
    }

    /**
     * Adds nothing and returns quietly when there is no page host, no owner controller, or no tip
     * view could be built.
     */
    protected void attachTipView(@NonNull View holder) {
        final FragmentView<M> container = getController();
        final PickPageHolder pageHost = getPageHost();
        if (pageHost == null) {
            return;
        }

        if (errorTipLoader == null) {
            final YomController<?, ?> controller = (YomController<?, ?>) container.getOwner();
            if (controller == null) {
                return;
            }
            errorTipLoader = new ErrorTipLoader(controller);
        }

        // If the loader already exists, its controller is reused even though getOwner is not
        // checked again.
        final View tipView = errorTipLoader.buildTipView(pageHost.getPage().state);
        if (tipView == null) {
            return;
        }

        final ViewGroup viewGroup = (ViewGroup) holder;
        viewGroup.addView(tipView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Builds error tip views through the controller's state view factory. Button taps go to
     * actionListener, which reacts only to the filter reload request.
     */
    private class ErrorTipLoader extends YomController.StateViewFactory {

        /**
         * Taps are ignored once the host activity is gone or when the action's request code does
         * not resolve. Only the request named LOAD_FILTER_NET acts: it makes the page ensure it is
         * loaded and then calls reloadFilter.
         */
        private TipViewBuilder.OnTipButtonClickListener actionListener = new TipViewBuilder.OnTipButtonClickListener() {
            @Override
            public void onTipButtonClick(@NonNull TipAction action) {
                if (controller.getHostActivity() == null) {
                    return;
                }

                final AbstractModel.Request request = controller.getRequest(action.getRequestCode());
                if (request == null) {
                    return;
                }

                if ("LOAD_FILTER_NET".equals(request.name)) {
                    final PickPageHolder holder = getPageHost();
                    if (holder != null) {
                        holder.getPage().ensureLoaded();
                    }
                    reloadFilter();
                }
            }
        };

        ErrorTipLoader(@NonNull YomController<?, ?> controller) {
            super(controller);
        }

        @Override
        protected View createRetryView(@NonNull PageBase model) {
            // The factory hands over a PageBase, and this cast requires it to be a TagPickSession.
            return buildTipView((TagPickSession) model);
        }

        protected View buildTipView(
                @NonNull TagPickSession model) {
            final Context context = getBuilderContext();
            // Without a builder context, no view can be inflated, so null is returned, and
            // attachTipView then adds nothing.
            if (context == null) {
                return null;
            }

            List<TipAction> tips = model.getStatusRedirects();
            // When the model offers no redirect actions, a new list holds one retry button using
            // the LOAD_FILTER_NET request code, which is the code actionListener handles. A new
            // list is made so that the model's own list is never changed.
            if (tips.isEmpty()) {
                tips = new ArrayList<>();
                tips.add(new TipAction(Message2.ofResId(R.string.tip_retry), null, null, controller
                        .getRequestCode("LOAD_FILTER_NET")));
            }
            // The server error strings and the loading_failed drawable are passed alongside the
            // model to getTitle, getDescription and getImage.
            final DialogOptions options = new DialogOptions.DialogOptionsBuilder()
                    .setTitle(getTitle(model,
                            Message2.ofResId(R.string.tip_ServerError_title)))
                    .setMessage(getDescription(model,
                            Message2.ofResId(R.string.tip_ServerError_desc)))
                    .setStyle(getImage(model,
                            DrawableDescriptor.fromResource(R.drawable.loading_failed)))
                    .addButtons(tips)
                    .build();
            return inflateTip(context, getContainer(), options, actionListener);
        }

    }

    /**
     * May return null; every caller in this class checks for that before using the page.
     */
    @Nullable
    protected abstract PickPageHolder getPageHost();

    /**
     * Called after the retry tip's LOAD_FILTER_NET button, once the page has been asked to ensure
     * it is loaded.
     */
    protected abstract void reloadFilter();

    /**
     * Called after each book toggle and before opening the full picker, ahead of the page refresh
     * in both cases.
     */
    protected abstract void refreshFilter();
}
