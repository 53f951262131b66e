/*
 * Shows a rating as a scrolling list of rows and sends each edit to the owning page's rating
 * editor. RatingViewFactory builds the rows in a fixed order: one overall row, then one row per
 * detail rating, per addon rating and per attribute rating. It also picks the holder class for
 * each row. Each holder fills its views from a RatingAttr and forwards clicks and star changes to
 * the RatingEditorPageV4 owner, passing this fragment as the callback. When an edit finishes,
 * onResult redraws row 0 and the changed row, because row 0 shows a score computed from all the
 * other rows.
 */
package com.melvario.yomemory.v4.book.ui.rating;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.rating.ObjectEditorView;
import com.melvario.yomemory.common.book.ui.rating.RatingEditor;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.rating.RatingRecord;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.util.EnumKey;
import com.melvario.yomemory.common.util.UrlUtil;
import com.melvario.yomemory.v4.book.rating.RatingAttr;
import com.melvario.yomemory.v4.book.rating.RatingConfig;
import com.melvario.yomemory.v4.book.rating.RatingConfigItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.melvario.model.AbstractDefine;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.BidirectionalLinkedMap;
import org.melvario.model.DrawableFactory;
import org.melvario.model.EnumItem;
import org.melvario.model.IdentifiedHolder;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.Pair;
import org.melvario.model.ValueType;
import org.melvario.addon.BaseAddon;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.Selectable2;
import org.melvario.ui.SelectionGroup;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.ObjectUtils;

public class RatingEditorFragment
        extends ObjectEditorView<RatingAttr, RatingEditorModel>
        implements RatingEditor.RatingCallback {
    /**
     * Links each star radio-button id to its star value. Lookups go both ways: get(id) gives the
     * value and getKeyByValue gives the id. Because entries are also read by position through
     * getKeyAt and toEntryList, the insertion order below matters: index 0 must be star 1, up to
     * index 4 for star 5.
     */
    private static final BidirectionalLinkedMap<Integer, Integer> ratingStarValues =
            new BidirectionalLinkedMap<>();

    static {
        ratingStarValues.put(R.id.rating_detail_star_1, 1);
        ratingStarValues.put(R.id.rating_detail_star_2, 2);
        ratingStarValues.put(R.id.rating_detail_star_3, 3);
        ratingStarValues.put(R.id.rating_detail_star_4, 4);
        ratingStarValues.put(R.id.rating_detail_star_5, 5);
    }

    protected RatingEditorFragment(@NonNull FragmentController<RatingEditorModel, ?> controller) {
        super(controller);
    }

    @Override
    protected ItemAdapter createAdapter() {
        return newAdapter();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onModelEvent(Model.BaseEvent event) {
        // Events that arrive while no page owns the fragment are dropped completely, including the
        // base-class handling, so scheduleEvent is only ever called on an attached page.
        RatingEditorPageV4 page = (RatingEditorPageV4) getOwner();
        if (page == null) {
            return;
        }
        super.onModelEvent(event);
        page.scheduleEvent();
    }

    protected RatingViewFactory newAdapter() {
        return new RatingViewFactory(this);
    }

    @Override
    public void onResult(int position) {
        // Row 0 is always the overall row, since buildItems adds it first. Its weighted score
        // depends on every other row, so it is redrawn with the edited row. For position 0 the
        // same row is notified twice.
        getOrCreateAdapter().notifyItemChanged(0);
        getOrCreateAdapter().notifyItemChanged(position);
    }

    /**
     * Turns the model into typed rows and creates the matching holder for each row type. The Class
     * object stored in each ViewTypeItem is the key that createHolder later compares against.
     */
    private class RatingViewFactory extends ListPresenter<RatingAttr, RatingEditorModel,
            RatingEditorFragment> {

        protected RatingViewFactory(@NonNull RatingEditorFragment fragment) {
            super(fragment);
        }

        @Override
        @NonNull
        protected List<? extends MultiTypeAdapter.ViewTypeItem<RatingAttr>>
        buildItems(@NonNull RatingEditorModel model) {
            // The row order set here is what makes index 0 the overall row and what onResult
            // relies on.
            List<MultiTypeAdapter.ViewTypeItem<RatingAttr>> itemList = new ArrayList<>();
            Map<String, RatingAttr> ratingMap = model.getDetailRatings();
            // overall rating
            itemList.add(new MultiTypeAdapter.ViewTypeItem<RatingAttr>(
                    RatingOverallHolder.class, model.getRatingObject()));

            // rating item
            for (RatingAttr rating : ratingMap.values()) {
                // Detail ratings are added without a null check, so the detail map is expected to
                // hold no null values. Addon and attribute entries below that are null are
                // skipped.
                itemList.add(new MultiTypeAdapter.ViewTypeItem<>(RatingOptionHolder.class,
                        rating));
            }
            // Addon ratings come from a HashMap, so the order of these rows is not fixed between
            // rebuilds.
            for (RatingAttr rating : model.getAddonRating().values()) {
                if (rating == null) {
                    continue;
                }
                itemList.add(new MultiTypeAdapter.ViewTypeItem<>(RatingItemHolder.class, rating));
            }
            // Attribute rows follow the insertion order of the model's LinkedHashMap.
            for (RatingAttr rating : model.getAttrRating().values()) {
                if (rating == null) {
                    continue;
                }
                itemList.add(new MultiTypeAdapter.ViewTypeItem<>(RatingAttrHolder.class, rating));
            }
            return itemList;
        }

        @Nullable
        @Override
        protected ViewGroup createContainer(
                @NonNull Class<? extends ItemAdapter.ItemViewHolder<RatingAttr, ?>> viewType,
                @NonNull RatingEditorFragment fragment,
                @NonNull LayoutInflater inflater) {
            // Every row type gets the same floating-box container. It is inflated with no parent,
            // so it is not attached here.
            return (ViewGroup) inflater.inflate(R.layout.common_float_box, null);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ItemAdapter.ItemViewHolder
        createHolder(@NonNull Class viewType,
                     @NonNull RatingEditorFragment fragment,
                     @NonNull ViewGroup container,
                     @NonNull ViewGroup.LayoutParams layoutParams) {
            // Compares by identity with the classes used in buildItems. A new row type must be
            // added in both places, or this method returns null for it.
            if (RatingOverallHolder.class == viewType) {
                return new RatingOverallHolder(this, container);
            } else if (RatingOptionHolder.class == viewType) {
                return new RatingOptionHolder(this, container);
            } else if (RatingItemHolder.class == viewType) {
                return new RatingItemHolder(this, container);
            } else if (RatingAttrHolder.class == viewType) {
                return new RatingAttrHolder(this, container);
            }
            return null;
        }
    }

    /**
     * Top row. It holds the star bar and comment for the whole object, plus the computed weighted
     * score.
     */
    private class RatingOverallHolder
            extends RatingHolder {
        final TextView simpleInput;
        final RatingBar ratingBar;
        final View weightBox;
        final TextView weightValue;
        final View weightFill;
        final View descButtonBox;

        protected RatingOverallHolder(@NonNull RatingViewFactory adapter,
                                      @NonNull ViewGroup container) {
            super(adapter, container, R.layout.rating_overall_editor_item);
            View view = itemView;
            descButtonBox = view.findViewById(R.id.rating_overall_desc_btn_box);
            // The description button box is hidden on every creation and never shown again in this
            // class.
            descButtonBox.setVisibility(View.GONE);
            ratingBar = (RatingBar) view.findViewById(R.id.rating_overall_star);
            simpleInput = (TextView) view.findViewById(R.id.rating_overall_simple_input);
            weightBox = view.findViewById(R.id.rating_overall_weight_box);
            weightValue = (TextView) view.findViewById(R.id.rating_overall_weight_value);
            weightFill = view.findViewById(R.id.rating_overall_weight_fill);
            weightFill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the unrounded score stored by the latest bind, so a tap before
                    // the first bind does nothing.
                    Double weight = (Double) weightValue.getTag();
                    if (weight == null) {
                        return;
                    }
                    RatingEditorPageV4 owner = getController();
                    if (owner == null) {
                        return;
                    }
                    // The score is cut to an int, not rounded: 3.9 is saved as 3. The adapter
                    // position goes along so onResult can redraw this row.
                    owner.getRatingEditor().
                            saveOverallRating((int) (double) weight, getAdapterPosition(),
                                    RatingEditorFragment.this);
                }
            });
        }

        @Override
        protected boolean bindItemWithController(
                @NonNull RatingAttr rating, @NonNull LayoutInflater inflater,
                @NonNull ModelHost model, @NonNull ModelView controller) {
            // The rating is set before the new listener is attached, but the listener from an
            // earlier bind may still be in place. The fromUser check below keeps that programmatic
            // change from being treated as an edit.
            ratingBar.setRating(rating.getRatingValue().getScore());
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float value, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }
                    // Half-star values from the bar are cut to whole stars, so 3.5 is passed on as
                    // 3.
                    onItemClick((int) value);
                }
            });
            simpleInput.setText(rating.getRatingValue().getComment());
            simpleInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemSelect();
                }
            });
            // The score is recomputed on every bind, so a redraw triggered by onResult picks up
            // the latest detail edits.
            double score = ((RatingEditorModel) model.getModel()).computeScore();
            // Shown with one decimal, for example 3.666 becomes "3.7". The tag keeps the full
            // double for the tap handler.
            weightValue.setText(String.format("%1.1f", score));
            weightValue.setTag(score);
            // Returns false after a complete bind. The early exits in the other holders return
            // true instead.
            return false;
        }

        @SuppressWarnings("UnusedParameters")
        @Override
        protected void selectItem(@NonNull RatingEditorPageV4 owner, int clickedId) {
            owner.getRatingEditor().editOverallRating(clickedId, RatingEditorFragment.this);
        }

        @SuppressWarnings("UnusedParameters")
        @Override
        protected void clickItem(@NonNull RatingEditorPageV4 owner, int minValue,
                                       int maxValue) {
            // Both values are passed through unchanged to the overall save.
            owner.getRatingEditor().saveOverallRating(minValue, maxValue,
                    RatingEditorFragment.this);
        }
    }

    /**
     * Row for one detail rating. Its title, guide and star labels come from the matching
     * RatingConfigItem, and the star choice uses up to five radio buttons.
     */
    private class RatingOptionHolder
            extends RatingHolder {
        private final TextView titleView;
        private final TextView hintView;
        private final TextView descriptionView;

        private final ViewGroup starBox;
        private final TextView starValueView;
        /**
         * Replaced with a new group on every bind, so the selection listener always closes over
         * the current item.
         */
        private SelectionGroup starGroup = null;

        public RatingOptionHolder(@NonNull RatingViewFactory adapter,
                                  @NonNull ViewGroup container) {
            super(adapter, container, R.layout.rating_detail_editor_item_v4);
            titleView = (TextView) itemView.findViewById(R.id.rating_detail_title);
            hintView = (TextView) itemView.findViewById(R.id.rating_detail_hint);
            descriptionView = (TextView) itemView.findViewById(R.id.rating_detail_description);
            starBox = (ViewGroup) itemView.findViewById(R.id.rating_detail_star_box);
            starValueView = (TextView) itemView.findViewById(R.id.rating_detail_star_value);
        }

        @Override
        protected boolean bindItemWithController(@NonNull RatingAttr rating, @NonNull LayoutInflater inflater,
                               @NonNull ModelHost model, @NonNull ModelView controller) {
            RatingEditorPageV4 owner = (RatingEditorPageV4) controller;
            // The config is found through the model's rating code, and the item through this row's
            // code. If either is missing, the method returns true and leaves the views as they
            // were.
            RatingConfig config = (RatingConfig) owner.getBook().getBookFile()
                    .getRatingByKey(((RatingEditorModel) owner.getControllerModel()).getRatingCode());
            if (config == null) {
                return true;
            }
            RatingConfigItem configItem = config.findItem(rating.getRatingCode());
            if (configItem == null) {
                return true;
            }
            titleView.setText(DrawableFactory.resolve(configItem.getNameDesc()));
            hintView.setText(configItem.getGuide());
            String starText = itemView.getContext().getString(R.string.rating_detail_star_format,
                    rating.getRatingValue().getScore());
            starValueView.setText(starText);
            descriptionView.setText(rating.getRatingValue().getComment());
            descriptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemSelect();
                }
            });
            // The number of entries in the star map sets how many stars this item offers. The map
            // must have at most five entries, because each index reads the fixed five-entry id
            // table, and its keys are read as 1 through maxStar.
            Map<Integer, String> itemDesc = configItem.buildStarMap();
            int maxStar = itemDesc.size();
            // Always 5, the number of radio buttons in the layout.
            int minStar = ratingStarValues.size();
            //noinspection unchecked
            Pair<Integer, Integer>[] itemValues = new Pair[maxStar];
            int index;
            int resid;
            List<Pair<Integer, Integer>> entryList = ratingStarValues.toEntryList();
            // Example: with a three-entry star map, buttons 1 to 3 are shown and labelled with
            // entries 1 to 3. The next loop then hides buttons 4 and 5.
            for (index = 0; index < maxStar; index++) {
                itemValues[index] = new Pair<>(entryList.get(index).getFirst(), 0);
                resid = (int) ratingStarValues.getKeyAt(index);
                int itemKey = index + 1;
                ((RadioButton) starBox.findViewById(resid)).setText(itemDesc.get(itemKey));
                //noinspection ResourceType
                starBox.findViewById(resid).setVisibility(View.VISIBLE);
            }
            for (index = maxStar; index < minStar; index++) {
                resid = (int) ratingStarValues.getKeyAt(index);
                //noinspection ResourceType
                ((RadioButton) starBox.findViewById(resid)).setVisibility(View.GONE);
            }
            // Each pair holds a radio id and 0. The listener ignores changes that cannot be
            // checked. It reports only a check as a click with its star value, but it updates the
            // star text on any checkable change.
            starGroup = SelectionGroup.<Integer>createFromPairs(starBox, true,
                    new Selectable2.OnCheckChangeListener<Integer>() {
                        @Override
                        public boolean onCheckChanged(Selectable2<Integer> sender, boolean isChecked,
                                                      boolean isCheckable) {
                            if (!isCheckable) {
                                return false;
                            }
                            if (isChecked) {
                                onItemClick(ratingStarValues.get(sender.getId()));
                            }
                            String starText = itemView.getContext().getString(R.string
                                            .rating_detail_star_format,
                                    ratingStarValues.get(sender.getId()));
                            starValueView.setText(starText);
                            return true;
                        }
                    }, itemValues);
            int starValue = rating.getRatingValue().getScore();
            // Checks the button whose star value equals the stored score, so the saved rating
            // shows when the row is bound.
            starGroup.setSelectedId(ratingStarValues.getKeyByValue(starValue, 3));
            return false;
        }

        @Override
        protected void selectItem(@NonNull RatingEditorPageV4 owner,
                                  int clickedId) {
            // A row with no current item ignores the selection.
            RatingRecord rating = (RatingRecord) getCurrentItem();
            if (rating == null) {
                return;
            }
            owner.getRatingEditor().editDetailRating(rating.getRatingCode(), clickedId,
                    RatingEditorFragment.this);
        }

        @Override
        protected void clickItem(@NonNull RatingEditorPageV4 owner,
                                       int minValue, int maxValue) {
            RatingRecord rating = (RatingRecord) getCurrentItem();
            if (rating == null) {
                return;
            }
            // The detail rating code tells the editor which detail rating the two values belong
            // to.
            owner.getRatingEditor().saveDetailRating(rating.getRatingCode(), minValue, maxValue,
                    RatingEditorFragment.this);
        }
    }

    /**
     * Row for an addon's rating. The row only displays the values; any tap opens that addon's own
     * editor.
     */
    private class RatingItemHolder
            extends RatingHolder {
        final TextView titleView;
        private final TextView starView;
        final TextView descView;

        protected RatingItemHolder(@NonNull RatingViewFactory adapter,
                                   @NonNull ViewGroup container) {
            super(adapter, container, R.layout.rating_item_with_more);
            titleView = (TextView) itemView.findViewById(R.id.rating_item_title_text);
            starView = (TextView) itemView.findViewById(R.id.rating_item_title_star);
            descView = (TextView) itemView.findViewById(R.id.rating_item_desc_text);
        }

        @Override
        protected boolean bindItemWithController(@NonNull RatingAttr rating, @NonNull LayoutInflater inflater,
                               @NonNull ModelHost model, @NonNull ModelView controller) {
            final RatingEditorPageV4 owner = (RatingEditorPageV4) controller;
            final ObjectDescriptor descriptor = rating.getTarget();
            BookAccessor book = owner.getBook();
            // The addon is found by the descriptor's type code. An unknown type returns true and
            // leaves the row unbound.
            BaseAddon addon = book.getRootNode().findAddonByCode(descriptor.getType());
            if (addon == null) {
                return true;
            }
            titleView.setText(DrawableFactory.resolve(addon.getNameDesc()));
            // One listener is shared by the row, the star text and the description, so every tap
            // goes to the same addon editor.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    owner.editAddon(descriptor);
                }
            };
            itemView.setOnClickListener(clickListener);
            String starText = itemView.getResources().getString(R.string.rating_detail_star_format,
                    rating.getRatingValue().getScore());
            starView.setText(starText);
            starView.setOnClickListener(clickListener);
            descView.setText(rating.getRatingValue().getComment());
            descView.setOnClickListener(clickListener);
            return false;
        }

        /**
         * Addon rows send selections and clicks to the overall-rating editor, just as
         * RatingOverallHolder does.
         */
        @Override
        protected void selectItem(@NonNull RatingEditorPageV4 owner, int clickedId) {
            owner.getRatingEditor().editOverallRating(clickedId, RatingEditorFragment.this);
        }

        @Override
        protected void clickItem(@NonNull RatingEditorPageV4 owner, int minValue,
                                       int maxValue) {
            owner.getRatingEditor().saveOverallRating(minValue, maxValue,
                    RatingEditorFragment.this);
        }
    }

    /**
     * Row for a rating tied to an attribute of the target object. It shows the attribute's current
     * value next to its star score. Star presses only show a toast, while taps on the description
     * open the attribute editor.
     */
    private class RatingAttrHolder
            extends RatingHolder {
        final TextView titleView;
        final TextView valueView;
        final TextView descriptionView;
        final TextView starValueView;

        public RatingAttrHolder(@NonNull RatingViewFactory adapter,
                                @NonNull ViewGroup container) {
            super(adapter, container, R.layout.rating_detail_editor_attr_v4);
            titleView = (TextView) itemView.findViewById(R.id.rating_detail_title);
            valueView = (TextView) itemView.findViewById(R.id.rating_detail_value);
            descriptionView = (TextView) itemView.findViewById(R.id.rating_detail_description);
            starValueView = (TextView) itemView.findViewById(R.id.rating_detail_star_value);
        }

        @Override
        @SuppressWarnings("unused")
        protected void clickItem(@NonNull RatingEditorPageV4 owner, int minValue,
                                       int maxValue) {
            // attribute ratings are derived from the object and cannot be edited here
            UiUtil.showToast(R.string.rating_attr_star_readonly);
        }

        @Override
        protected void selectItem(@NonNull RatingEditorPageV4 owner, int clickedId) {
            // Only rows that carry an attribute code can open the attribute editor.
            RatingAttr rating = getCurrentItem();
            if (rating != null && rating.getAttrCode() != null) {
                owner.editAttribute(rating.getAttrCode(), clickedId);
            }
        }

        @Override
        protected boolean bindItemWithController(@NonNull RatingAttr rating, @NonNull LayoutInflater inflater,
                               @NonNull ModelHost host, @NonNull ModelView view) {
            RatingEditorPageV4 owner = (RatingEditorPageV4) view;
            RatingEditorModel model = (RatingEditorModel) owner.getControllerModel();
            // The target object and attribute definition are both required. If either is missing,
            // including a null attribute code, the method returns true and the row stays unbound.
            final IdentifiedHolder object =
                    ((RatingEditorModel) owner.getControllerModel()).getTargetObject();
            if (object == null) {
                return true;
            }
            String attrKey = rating.getAttrCode();
            AttributeDefinition attr = attrKey == null ? null
                    : ((AbstractDefine) object.getIdentifyPlug().getEntity()).findAttribute(attrKey);
            if (attr == null) {
                return true;
            }
            String value = object.lookupValue(attrKey);
            titleView.setText(attr.getName());

            String valueText;
            // Enum values are stored as raw strings. They are turned into readable enum labels,
            // and all other types are formatted by TagUtils.
            if (ObjectUtils.equalsSafe(ValueType.ENUM, attr.getValueType())) {
                // The model's cache is checked first, keyed by the raw value string.
                EnumItem enumItem = model.objectCache.getAttr(value);
                if (enumItem == null) {
                    Class<EnumKey> cls = EnumKey.class;
                    BookAccessor book = owner.getBook();
                    // On a cache miss, the raw value is parsed against the book config. Only a
                    // result that is an EnumKey is looked up as an enum item by class and code.
                    Object valueObj = UrlUtil.parseUrl(book.getBookConfig(), value);
                    if (cls.isInstance(valueObj)) {
                        EnumKey enumKey = cls.cast(valueObj);
                        enumItem = book.getRootNode().findEnumItem(enumKey.getClazz(),
                                enumKey.getCode());
                    }
                }
                if (enumItem != null) {
                    valueText = TagUtils.toText(enumItem);
                    // A resolved item is cached under the raw value, so later binds skip the parse
                    // and lookup.
                    model.objectCache.putAttr(value, enumItem);
                } else {
                    valueText = null;
                }
            } else {
                valueText = TagUtils.formatAttributeValue(owner.getContext(), attr, value);
            }
            // Null or empty text clears the value view, so a recycled row does not keep an older
            // value.
            if (ObjectUtils.isEmpty(valueText)) {
                valueView.setText("");
            } else {
                valueView.setText(valueText);
            }
            String starText = itemView.getContext().getString(R.string.rating_detail_star_format,
                    rating.getRatingValue().getScore());
            starValueView.setText(starText);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The owner is looked up again at tap time, so a row that outlives its page
                    // ignores the tap. The adapter position is passed as the clicked id, and
                    // editAttribute receives it.
                    RatingEditorPageV4 owner = (RatingEditorPageV4) RatingEditorFragment.this.getOwner();
                    if (owner == null) {
                        return;
                    }
                    selectItem(owner, getAdapterPosition());
                }
            };
            descriptionView.setText(rating.getRatingValue().getComment());
            descriptionView.setOnClickListener(clickListener);
            return false;
        }
    }

    /**
     * Common base that fixes the item, adapter and owner types for the four row holders, so their
     * selectItem and clickItem overrides receive a RatingEditorPageV4.
     */
    private abstract class RatingHolder
            extends RatingItemViewHolder<RatingAttr, RatingViewFactory, RatingEditorPageV4> {

        public RatingHolder(@NonNull RatingViewFactory adapter,
                            @NonNull ViewGroup container, int layoutId) {
            super(adapter, container, layoutId);
        }
    }

}
