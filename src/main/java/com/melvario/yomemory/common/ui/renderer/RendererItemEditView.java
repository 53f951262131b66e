/*
 * Provides the editing screen for one attribute of a page renderer: a list of the renderer's
 * attribute configs, a live preview, and four seek bars, each with a pair of step buttons, that
 * adjust the selected attribute's bound rectangle. The model's selected index decides which
 * attribute the bars, buttons and preview show. onModelEvent reads that attribute's RectF and
 * pushes it into the bars and buttons. User input goes through AttrChangeListener, which asks the
 * owning RendererItemEditorPage to update the bounds and then calls onModelEvent(null) again, so
 * the page's stored bounds, not the widgets, stay the source of truth. Colour edits, background
 * changes and closing the screen are all forwarded to that page.
 */
package com.melvario.yomemory.common.ui.renderer;

import android.graphics.Color;
import android.graphics.RectF;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.ui.render.AttrRendererConfig;
import org.melvario.ui.render.PageRendererConfig;
import org.melvario.model.DrawableFactory;

public class RendererItemEditView extends FragmentView<RendererItemModel> {

    /**
     * Identifies which of the four seek bar and button groups an input came from, so one listener
     * can serve all of them.
     */
    enum Side {
        NORTH, WEST, SOUTH, EAST
    }

    /**
     * A single instance is shared by all four seek bars and all eight step buttons; it tells them
     * apart by view id.
     */
    private final AttrChangeListener listener = new AttrChangeListener();
    /**
     * Created lazily in onModelEvent, once an activity exists, and reused for every later event.
     */
    private AttrAdapter adapter;

    /**
     * Lists every attribute config of the renderer; the row matching the model's index is drawn as
     * selected.
     */
    private RecyclerView attrList;

    /**
     * Draws the renderer with the selected attribute index; it is redrawn after bound changes and
     * attribute events.
     */
    private RendererPreview preview;

    private View changeBackground;

    private FloatingActionButton doneButton;

    /**
     * The west and east bars track the rectangle's top and bottom and are sized from the page
     * height.
     */
    private SeekBar westSeekBar;
    private View westSmall;
    private View westLarge;
    private SeekBar eastSeekBar;
    private View eastSmall;
    private View eastLarge;

    /**
     * The north and south bars track the rectangle's left and right and are sized from the page
     * width.
     */
    private SeekBar northSeekBar;
    private View northSmall;
    private View northLarge;
    private SeekBar southSeekBar;
    private View southSmall;
    private View southLarge;

    /**
     * Instantiates a new Fragment view.
     *
     * @param controller the controller
     */
    public RendererItemEditView(@NonNull final FragmentController<RendererItemModel, ?> controller) {
        super(controller);
    }

    /**
     * Inflates the layout, caches every widget and wires the listeners; no widget is filled with
     * data here, that waits for the first onModelEvent.
     */
    @Override
    public ViewGroup createView(@NonNull final LayoutInflater inflater, final ViewGroup rootAsContent) {
        // Inflated with no parent, so the returned root is not yet attached; the framework
        // attaches it.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.renderer_item_edit, null);
        this.attrList = findView(root, R.id.renderer_item_edit_attr_list);
        // A RecyclerView shows nothing without a layout manager, so this must be set before the
        // adapter is attached in onModelEvent.
        this.attrList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        this.preview = findView(root, R.id.renderer_item_edit_preview);
        this.changeBackground = findView(root, R.id.renderer_item_edit_change_background);
        this.changeBackground.setOnClickListener(new ChangeBackgroundListener());

        this.doneButton = findView(root, R.id.renderer_item_edit_done);
        // Hidden until onModelEvent checks the model's first flag, so it never flashes on screen
        // before the model is read.
        this.doneButton.setVisibility(View.GONE);
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The owner may be gone if the click arrives after the view is detached, so a null
                // owner ends the click quietly.
                final RendererItemEditorPage page = (RendererItemEditorPage) getOwner();
                if (page == null) {
                    return;
                }
                page.releaseView();
            }
        });

        this.westSeekBar = findView(root, R.id.renderer_item_edit_west_seekbar);
        this.westSmall = findView(root, R.id.renderer_item_edit_west_small);
        this.westLarge = findView(root, R.id.renderer_item_edit_west_large);
        this.eastSeekBar = findView(root, R.id.renderer_item_edit_east_seekbar);
        this.eastSmall = findView(root, R.id.renderer_item_edit_east_small);
        this.eastLarge = findView(root, R.id.renderer_item_edit_east_large);
        this.northSeekBar = findView(root, R.id.renderer_item_edit_north_seekbar);
        this.northSmall = findView(root, R.id.renderer_item_edit_north_small);
        this.northLarge = findView(root, R.id.renderer_item_edit_north_large);
        this.southSeekBar = findView(root, R.id.renderer_item_edit_south_seekbar);
        this.southSmall = findView(root, R.id.renderer_item_edit_south_small);
        this.southLarge = findView(root, R.id.renderer_item_edit_south_large);


        // All twelve inputs share the same listener, which routes each one by its view id.
        this.westSeekBar.setOnSeekBarChangeListener(this.listener);
        this.westSmall.setOnClickListener(this.listener);
        this.westLarge.setOnClickListener(this.listener);
        this.eastSeekBar.setOnSeekBarChangeListener(this.listener);
        this.eastSmall.setOnClickListener(this.listener);
        this.eastLarge.setOnClickListener(this.listener);

        this.northSeekBar.setOnSeekBarChangeListener(this.listener);
        this.northSmall.setOnClickListener(this.listener);
        this.northLarge.setOnClickListener(this.listener);
        this.southSeekBar.setOnSeekBarChangeListener(this.listener);
        this.southSmall.setOnClickListener(this.listener);
        this.southLarge.setOnClickListener(this.listener);
        return root;
    }

    @Override
    public void onDestroyView() {

    }

    /**
     * Refreshes the screen from the model and returns early if the owner, the type config or the
     * activity is missing. An IntegerConfigItem event only refreshes its attribute row and redraws
     * the preview. Any other event, including null, resyncs everything: the seek bar ranges, their
     * positions, the step-button enabled states and the preview for the selected index.
     */
    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        final RendererItemEditorPage page = (RendererItemEditorPage) getOwner();
        if (page == null) {
            return;
        }
        final BookAccessor book = page.getBook();
        final RendererItemModel model = getModel();
        final LayerItemHolder holder = model.getTypeConfig();
        if (holder == null) {
            return;
        }

        // Widgets and adapters need a live activity; events that arrive before attach or after
        // detach are ignored.
        if (getActivity() == null) {
            return;
        }

        // The adapter is attached here, not in createView, because building its items needs the
        // model's type config, which is checked just above.
        if (this.adapter == null) {
            this.adapter = new AttrAdapter(this);
            this.attrList.setAdapter(this.adapter);
        }
        // The done button shows only while the model's flags report first.
        this.doneButton.setVisibility(model.getFlags().isFirst() ? View.VISIBLE : View.GONE);

        // A lightweight path: the event names one attribute row, so only that row is rebound and
        // the bounds widgets are left as they are.
        if (event != null && IntegerConfigItem.class.isInstance(event)) {
            final IntegerConfigItem item = (IntegerConfigItem) event;
            this.adapter.notifyItemChanged(item.getAttribute());

            this.preview.drawPreview(false, book);
            this.preview.invalidate();
            return;
        }

        // Bars use progress from 0 to size minus 1 for bound values from 1 to size. For example, a
        // page height of 100 gives the west and east bars a max of 99, and a top of 1 sits at
        // progress 0.
        final PageRendererConfig pageRenderer = holder.getView();
        final int pageWidth = pageRenderer.getWidth();
        final int pageHeight = pageRenderer.getHeight();

        this.westSeekBar.setMax(pageHeight - 1);
        this.eastSeekBar.setMax(pageHeight - 1);
        this.northSeekBar.setMax(pageWidth - 1);
        this.southSeekBar.setMax(pageWidth - 1);

        // The model index is used directly with list.get, so it must lie within the renderer's
        // attribute list.
        final int index = model.getIndex();
        final List<AttrRendererConfig> attrList = pageRenderer.getAttrRendererConfigs();
        final AttrRendererConfig item = attrList.get(index);

        final RectF xywh = item.getBound();
        // Each edge value is shifted down by one into progress space and truncated by the int
        // cast. A top of 12.7 becomes progress 11.
        this.westSeekBar.setProgress((int) (xywh.top - 1));
        this.eastSeekBar.setProgress((int) (xywh.bottom - 1));
        this.northSeekBar.setProgress((int) (xywh.left - 1));
        this.southSeekBar.setProgress((int) (xywh.right - 1));

        // A step button is enabled only while its edge can still move that way: the small button
        // above a value of 1, and the large button below the page size on that axis.
        this.northSmall.setEnabled(xywh.left > 1);
        this.northLarge.setEnabled(xywh.left < pageWidth);
        this.southSmall.setEnabled(xywh.right > 1);
        this.southLarge.setEnabled(xywh.right < pageWidth);
        this.westSmall.setEnabled(xywh.top > 1);
        this.westLarge.setEnabled(xywh.top < pageHeight);
        this.eastSmall.setEnabled(xywh.bottom > 1);
        this.eastLarge.setEnabled(xywh.bottom < pageHeight);

        // The preview must know both the data and the attribute index before it draws.
        this.preview.setRenderData(holder, model.getObject());
        this.preview.setAttrIndex(index);
        // On first show or when the model is loadable, the preview draws with false and the
        // model's pending changes are cleared and it is marked shown. Every other full refresh
        // draws with true.
        if (model.isFirstShow() || model.isLoadable()) {
            this.preview.drawPreview(false, book);
            model.clearChanges();
            model.markShown();
        } else {
            this.preview.drawPreview(true, book);
        }
        this.preview.invalidate();
    }

    /**
     * Handles taps on attribute rows by moving the model's selection to the tapped position.
     */
    private static class AttrItemHandler
            extends ItemAdapter.ItemClickHandler<AttrRendererConfig, RendererItemEditView> {

        public AttrItemHandler(@NonNull final RendererItemEditView editView,
                               @NonNull final RecyclerView recyclerView) {
            super(editView, recyclerView);
        }

        /**
         * The old index is read before setIndex, so both rows can be refreshed: one loses its
         * selected background and the other gains it.
         */
        @Override
        public void onItemClick(final int position, final AttrRendererConfig data,
                                @NonNull final RendererItemEditView editView) {
            final int oldIndex = editView.getModel().getIndex();
            editView.getModel().setIndex(position);
            editView.attrList.getAdapter().notifyItemChanged(oldIndex);
            editView.attrList.getAdapter().notifyItemChanged(position);

            // A null event takes the full refresh path, so the seek bars, buttons and preview
            // switch to the newly selected attribute.
            editView.onModelEvent(null);
        }
    }

    /**
     * Shared row holder for every attribute type. It binds the code, the name and the colour
     * swatches, and forwards colour taps to the page for the row's attribute.
     */
    private abstract class AttrHolderBase
            extends ItemAdapter.ItemViewHolder<AttrRendererConfig, AttrAdapter> {

        private final View attrBox;
        private final TextView codeText;
        private final TextView nameText;
        private final View groundBox;
        private final View foregroundBox;
        private final TextView foregroundText;
        private final View backgroundBox;
        private final TextView backgroundText;

        public AttrHolderBase(@NonNull final AttrAdapter handler, @NonNull final ViewGroup parent,
                              @LayoutRes final int layoutRes) {
            super(handler, parent, layoutRes);

            this.attrBox = findView(this.itemView, R.id.renderer_attr_box);
            this.codeText = findView(this.itemView, R.id.renderer_attr_code);
            this.nameText = findView(this.itemView, R.id.renderer_attr_name);
            this.groundBox = findView(this.itemView, R.id.renderer_attr_ground_box);
            this.foregroundBox = findView(this.itemView, R.id.renderer_attr_foreground_box);
            this.foregroundText = findView(this.itemView, R.id.renderer_attr_foreground);
            // The position is looked up from the bound item through the adapter, not taken from
            // the holder. Taps are dropped if the page, the item or its position is missing.
            this.foregroundBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final RendererItemEditorPage page =
                            (RendererItemEditorPage) getController();
                    if (page == null) {
                        return;
                    }
                    final AttrRendererConfig item = getCurrentItem();
                    if (item == null) {
                        return;
                    }

                    // A negative result means the item is no longer in the adapter's list, so
                    // nothing is edited.
                    final int position = handler.indexOf(item);
                    if (position < 0) {
                        return;
                    }
                    page.editForegroundColor(position);
                }
            });

            this.backgroundBox = findView(this.itemView, R.id.renderer_attr_background_box);
            this.backgroundText = findView(this.itemView, R.id.renderer_attr_background);
            this.backgroundBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final RendererItemEditorPage page =
                            (RendererItemEditorPage) getController();
                    if (page == null) {
                        return;
                    }
                    final AttrRendererConfig item = getCurrentItem();
                    if (item == null) {
                        return;
                    }
                    final int position = handler.indexOf(item);
                    if (position < 0) {
                        return;
                    }
                    page.editBackgroundColor(position);
                }
            });
        }

        @CallSuper
        @Override
        protected boolean bindItemWithController(@NonNull final AttrRendererConfig item,
                                                 @NonNull final LayoutInflater inflater,
                                                 @NonNull final ModelHost owner,
                                                 @NonNull final ModelView ownerView) {
            final RendererItemModel model = RendererItemEditView.this.getModel();
            // Comparing the model index with this holder's adapter position is why AttrItemHandler
            // notifies both the old and the new position when the selection moves.
            if (model.getIndex() == getAdapterPosition()) {
                this.attrBox.setBackgroundResource(R.drawable.bg_rect_shadow_selected);
            } else {
                this.attrBox.setBackgroundResource(R.drawable.bg_rect_shadow);
            }
            this.codeText.setText(item.getCode());
            this.nameText.setText(DrawableFactory.resolve(item.getNameDesc()));

            // Both labels use the foreground colour, so each shows the text colour against the
            // ground box behind it.
            this.foregroundText.setTextColor(item.getForegroundColor());
            this.backgroundText.setTextColor(item.getForegroundColor());

            // A fully transparent background is shown with a drawable resource rather than an
            // invisible colour fill.
            if (item.getBackgroundColor() == Color.TRANSPARENT) {
                this.groundBox.setBackgroundResource(R.drawable.image_transparent_bg);
            } else {
                this.groundBox.setBackgroundColor(item.getBackgroundColor());
            }

            return false;
        }
    }

    /**
     * Row holder chosen for TEXT attributes; it adds nothing beyond the shared binding.
     */
    private class TextAttrHolder extends AttrHolderBase {

        public TextAttrHolder(@NonNull final AttrAdapter handler,
                              @NonNull final ViewGroup parent) {
            super(handler, parent, R.layout.renderer_attr_text);
        }

        @Override
        protected boolean bindItemWithController(@NonNull final AttrRendererConfig item,
                                                 @NonNull final LayoutInflater inflater,
                                                 @NonNull final ModelHost owner,
                                                 @NonNull final ModelView ownerView) {
            super.bindItemWithController(item, inflater, owner, ownerView);
            return false;
        }
    }

    /**
     * Row holder chosen for IMAGE attributes; it uses the same layout and binding as the text row.
     */
    private class ImageAttrHolder extends AttrHolderBase {

        public ImageAttrHolder(@NonNull final AttrAdapter handler,
                               @NonNull final ViewGroup parent) {
            super(handler, parent, R.layout.renderer_attr_text);
        }

        @Override
        protected boolean bindItemWithController(@NonNull final AttrRendererConfig item,
                                                 @NonNull final LayoutInflater inflater,
                                                 @NonNull final ModelHost owner,
                                                 @NonNull final ModelView ownerView) {
            super.bindItemWithController(item, inflater, owner, ownerView);
            return false;
        }
    }

    /**
     * Row holder chosen for REFERENCE attributes; it uses the same layout and binding as the text
     * row.
     */
    private class ReferenceAttrHolder extends AttrHolderBase {

        public ReferenceAttrHolder(@NonNull final AttrAdapter handler,
                                   @NonNull final ViewGroup parent) {
            super(handler, parent, R.layout.renderer_attr_text);
        }

        @Override
        protected boolean bindItemWithController(@NonNull final AttrRendererConfig item,
                                                 @NonNull final LayoutInflater inflater,
                                                 @NonNull final ModelHost owner,
                                                 @NonNull final ModelView ownerView) {
            super.bindItemWithController(item, inflater, owner, ownerView);
            return false;
        }
    }

    /**
     * Turns the renderer's attribute configs into typed list rows, and turns each row type back
     * into a holder. buildItems and createHolder must map the same three holder classes.
     */
    private class AttrAdapter
            extends ListPresenter<AttrRendererConfig, RendererItemModel, RendererItemEditView> {
        /**
         * Build a new instance of <tt>AttrAdapter</tt>.
         *
         * @param owner the view owner
         */
        protected AttrAdapter(@NonNull final RendererItemEditView owner) {
            // The click handler is bound to attrList, so this adapter can only be built after
            // createView has set that field.
            super(owner, new AttrItemHandler(owner, RendererItemEditView.this.attrList));
        }

        /**
         * Keeps the renderer's order, so list positions match the indices used by the model and by
         * notifyItemChanged.
         */
        @NonNull
        @Override
        protected List<? extends MultiTypeAdapter.ViewTypeItem<AttrRendererConfig>>
        buildItems(@NonNull final RendererItemModel model) {

            final List<MultiTypeAdapter.ViewTypeItem<AttrRendererConfig>> viewTypeList =
                    new ArrayList<>();
            final LayerItemHolder holder = model.getTypeConfig();
            for (final AttrRendererConfig item : holder.getView().getAttrRendererConfigs()) {
                // There is no default branch, so a config of any type other than these three gets
                // no row. That would shift later list positions away from the config indices.
                switch (item.getType()) {
                    case TEXT:
                        viewTypeList.add(new MultiTypeAdapter.ViewTypeItem<>(
                                TextAttrHolder.class, item));
                        break;
                    case IMAGE:
                        viewTypeList.add(new MultiTypeAdapter.ViewTypeItem<>(
                                ImageAttrHolder.class, item));
                        break;
                    case REFERENCE:
                        viewTypeList.add(new MultiTypeAdapter.ViewTypeItem<>(
                                ReferenceAttrHolder.class, item));
                        break;
                }
            }
            return viewTypeList;
        }

        /**
         * Picks the holder for a row by comparing classes with those registered in buildItems.
         */
        @Override
        protected ItemAdapter.ItemViewHolder<AttrRendererConfig, AttrAdapter> createHolder(
                @NonNull final Class viewType, @NonNull final RendererItemEditView owner,
                @NonNull final ViewGroup parent, @NonNull final ViewGroup.LayoutParams itemParam) {
            if (TextAttrHolder.class == viewType) {
                return new TextAttrHolder(this, parent);
            } else if (ImageAttrHolder.class == viewType) {
                return new ImageAttrHolder(this, parent);
            } else if (ReferenceAttrHolder.class == viewType) {
                return new ReferenceAttrHolder(this, parent);
            }
            // Reached only for a class that buildItems never produces.
            return null;
        }
    }

    /**
     * Hands the background-change tap to the page by scheduling an event there; nothing in this
     * view changes directly.
     */
    private class ChangeBackgroundListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            final RendererItemEditorPage page = (RendererItemEditorPage) getOwner();
            if (page == null) {
                return;
            }
            page.scheduleEvent();
        }
    }

    /**
     * Turns seek bar drags and step-button taps into bound updates on the page, which then refresh
     * the widgets through onModelEvent.
     */
    private final class AttrChangeListener
            implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

        protected AttrChangeListener() {
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {

        }

        /**
         * Drags skip the redraw in applyBounds, so the preview is redrawn once here, when the
         * finger lifts.
         */
        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            final RendererItemEditorPage page = (RendererItemEditorPage) getOwner();
            if (page == null) {
                return;
            }
            preview.drawPreview(false, page.getBook());
            preview.invalidate();
        }

        /**
         * Maps the moving bar to its Side and recomputes that axis from the current positions of
         * both of its bars.
         */
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress,
                                      final boolean fromUser) {
            // onModelEvent sets progress from code; ignoring those calls stops a programmatic sync
            // from feeding back into another bounds update.
            if (!fromUser) {
                return;
            }

            final Side side;
            switch (seekBar.getId()) {
                case R.id.renderer_item_edit_south_seekbar:
                    side = Side.SOUTH;
                    break;
                case R.id.renderer_item_edit_north_seekbar:
                    side = Side.NORTH;
                    break;
                case R.id.renderer_item_edit_west_seekbar:
                    side = Side.WEST;
                    break;
                case R.id.renderer_item_edit_east_seekbar:
                    side = Side.EAST;
                    break;
                default:
                    return;
            }
            applySide(side);
        }

        /**
         * Both bars of one axis are read together, so it does not matter which one moved.
         */
        private void applySide(@NonNull final Side side) {
            switch (side) {
                case NORTH:
                case SOUTH:
                    // min and max let the bars cross without inverting the range. With north at 10
                    // and south at 4, the values sent are 5 and 11.
                    final int min_top = Math.min(northSeekBar.getProgress(),
                            southSeekBar.getProgress()) + 1;
                    final int max_bottom = Math.max(northSeekBar.getProgress(),
                            southSeekBar.getProgress()) + 1;
                    // Only the first and third slots carry values on this axis; the other two get
                    // -1. true marks a drag, so the immediate preview redraw is skipped.
                    applyBounds(true, min_top, -1, max_bottom, -1);
                    break;
                case WEST:
                case EAST:
                    final int min_left = Math.min(westSeekBar.getProgress(),
                            eastSeekBar.getProgress()) + 1;
                    final int max_right = Math.max(westSeekBar.getProgress(),
                            eastSeekBar.getProgress()) + 1;
                    applyBounds(true, -1, min_left, -1, max_right);
                    break;
            }
        }

        /**
         * Maps each step button to a side and a direction. Each small button steps by -1 and each
         * large button by +1.
         */
        @Override
        public void onClick(final View v) {
            final Side side;
            final boolean decrease;
            switch (v.getId()) {
                case R.id.renderer_item_edit_south_small:
                    side = Side.SOUTH;
                    decrease = false;
                    break;
                case R.id.renderer_item_edit_south_large:
                    side = Side.SOUTH;
                    decrease = true;
                    break;
                case R.id.renderer_item_edit_north_small:
                    side = Side.NORTH;
                    decrease = false;
                    break;
                case R.id.renderer_item_edit_north_large:
                    side = Side.NORTH;
                    decrease = true;
                    break;
                case R.id.renderer_item_edit_west_small:
                    side = Side.WEST;
                    decrease = false;
                    break;
                case R.id.renderer_item_edit_west_large:
                    side = Side.WEST;
                    decrease = true;
                    break;
                case R.id.renderer_item_edit_east_small:
                    side = Side.EAST;
                    decrease = false;
                    break;
                case R.id.renderer_item_edit_east_large:
                    side = Side.EAST;
                    decrease = true;
                    break;
                default:
                    return;
            }
            // decrease is true for the large buttons, so here the large buttons move +1 and the
            // small ones move -1.
            moveSide(side, decrease ? 1 : -1);
        }

        /**
         * Applies the step to the named bar's current progress before ordering the pair, so the
         * step can make the two edges cross. For example, north 5 stepped +1 against south 5 gives
         * 6 and 6.
         */
        private void moveSide(@NonNull final Side side, final int move) {
            switch (side) {
                case NORTH:
                    // The step changes only the north value here; south is read as it stands.
                    final int min_top = Math.min(northSeekBar.getProgress() + move,
                            southSeekBar.getProgress()) + 1;
                    final int max_bottom =
                            Math.max(northSeekBar.getProgress() + move,
                                    southSeekBar.getProgress()) + 1;
                    applyBounds(false, min_top, -1, max_bottom, -1);
                    break;
                case SOUTH:
                    final int min_top_2 = Math.min(northSeekBar.getProgress(),
                            southSeekBar.getProgress() + move) + 1;
                    final int max_bottom_2 =
                            Math.max(northSeekBar.getProgress(),
                                    southSeekBar.getProgress() + move) + 1;
                    applyBounds(false, min_top_2, -1, max_bottom_2, -1);
                    break;
                case WEST:
                    final int min_left =
                            Math.min(westSeekBar.getProgress() + move,
                                    eastSeekBar.getProgress()) + 1;
                    final int max_right =
                            Math.max(westSeekBar.getProgress() + move,
                                    eastSeekBar.getProgress()) + 1;
                    applyBounds(false, -1, min_left, -1, max_right);
                    break;
                case EAST:
                    final int min_left_2 = Math.min(westSeekBar.getProgress(),
                            eastSeekBar.getProgress() + move) + 1;
                    final int max_right_2 =
                            Math.max(westSeekBar.getProgress(),
                                    eastSeekBar.getProgress() + move) + 1;
                    applyBounds(false, -1, min_left_2, -1, max_right_2);
                    break;
            }
        }

        /**
         * Sends the new bound values for the selected attribute to the page. It stops if there is
         * no page or the page reports no update. Otherwise it resyncs every widget from the stored
         * bounds.
         */
        void applyBounds(final boolean oriented, float min_top, float min_left, float max_bottom,
                         float max_right) {
            final RendererItemEditorPage page = (RendererItemEditorPage) getOwner();
            if (page == null) {
                return;
            }
            // A false result leaves the widgets untouched, so the bars keep the user's position
            // until the next full refresh.
            if (!page.updateBounds(getModel().getIndex(), min_top, min_left, max_bottom, max_right)
                    ) {
                return;
            }
            // Step-button taps redraw at once; drags wait for onStopTrackingTouch.
            if (!oriented) {
                preview.drawPreview(false, page.getBook());
            }
            // A full refresh reads back the stored rectangle, which resets the bars, re-enables or
            // disables the step buttons and redraws the preview.
            onModelEvent(null);
        }
    }
}
