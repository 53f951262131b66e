/*
 * Turns a book object's class metadata and attribute values into an ordered list of typed view
 * items for a multi-type list, and creates the view holders and layouts those items need.
 * buildItems emits a title, a divider, the plain attributes and Name/Time addon values sorted by
 * show order, then one grouped enum row and one boolean tag-set row, then the items subclasses
 * add, then a closing divider. collectAttrItems is the shared routing step: it maps each non-empty
 * value by its value type to a holder class. Enum and boolean values go into lists the caller
 * owns, which are sorted and grouped afterwards. Subclasses supply the enum, dict, enum-group and
 * per-addon items. createView returns null for any holder class it does not list, so a holder
 * class emitted here also needs a branch there.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.context.BookHolder;
import com.melvario.yomemory.common.book.ui.attr.array.ArrayAttrHolder;
import com.melvario.yomemory.common.book.ui.attr.array.EmptyArrayHolder;
import com.melvario.yomemory.common.book.ui.attr.array.ImageArrayHolder;
import com.melvario.yomemory.common.book.ui.attr.array.TagAttrHolder;
import com.melvario.yomemory.common.book.ui.attr.array.TextArrayHolder;
import com.melvario.yomemory.common.book.ui.attr.text.TextAttrHolder;
import com.melvario.yomemory.common.book.ui.attr.text.TextPhoneAttrHolder;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter.ViewTypeItem;
import com.melvario.yomemory.v4.book.rating.RatingAttr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.melvario.location.Position3D;
import org.melvario.location.PositionAddon;
import org.melvario.model.AttributeMeta;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.model.ValueType;
import org.melvario.model.YoClass;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.addon.NameAddon;
import org.melvario.addon.TimeAddon;
import org.melvario.addon.ValueAddon;
import org.melvario.mvc.Named;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.LogUtil;
import org.melvario.util.MediaType;
import org.melvario.util.MimeType;
import org.melvario.util.ObjectUtils;

/**
 * Builds the list items that show the attributes of a book object.
 */
public abstract class AttrBoxBuilder<BC extends BookAccessor> extends BookHolder<BC> implements Named {

    protected AttrBoxBuilder(@NonNull BC book) {
        super(book);
    }

    /**
     * Builds the three-row placeholder for a class: a title, an add row and a footer divider. All
     * three carry the drawable name resolved from the class's name description. The presenter's
     * host owner must be a BookDependentPage for the cast to succeed, and a null owner yields an
     * empty list.
     */
    public List<ViewTypeItem<AttrItem>> buildDefaultItems(@NonNull YoClass objectMeta, @NonNull ListPresenter<?, ?, ?>
            presenter) {
        final List<ViewTypeItem<AttrItem>> _result = new ArrayList<>();

        final BookDependentPage bookPage = (BookDependentPage) presenter.getHostOwner();
        if (bookPage == null) {
            return _result;
        }

        final Message2 classId = objectMeta.getNameDesc();
        final String drawable = DrawableFactory.resolve(classId);

        _result.add(new ViewTypeItem<AttrItem>(AttrTitleHolder.class, new AttrItem.StringAttr(drawable, "")));

        // The add row carries the class metadata itself rather than a string.
        _result.add(new ViewTypeItem<AttrItem>(AttrAddHolder.class, new AttrItem.DataAttr(drawable, objectMeta)));

        // The footer divider uses the drawable name as both of its strings.
        _result.add(new ViewTypeItem<AttrItem>(AttrDividerHolder.class, new AttrItem.StringAttr(drawable, drawable)));
        return _result;
    }

    /**
     * Produces the full item list for one object. With first true the header is a plain path
     * title; otherwise it is an object title bound to the object. As in buildDefaultItems, a null
     * host owner returns an empty list.
     */
    public List<ViewTypeItem<AttrItem>> buildItems(@NonNull String path, @NonNull DynamicObject dynamicObject,
                                                   @NonNull ListPresenter<?, ?, ?> presenter, @NonNull TagCache
                                                           tagCache, boolean first, @Nullable ItemFilter filter) {
        final List<ViewTypeItem<AttrItem>> _result = new ArrayList<>();

        final BookDependentPage bookPage = (BookDependentPage) presenter.getHostOwner();
        if (bookPage == null) {
            return _result;
        }

        final YoClass objectMeta = dynamicObject.getObject().getEntity();

        if (first) {
            _result.add(new ViewTypeItem<AttrItem>(AttrTitleHolder.class, new AttrItem.StringAttr(path, "")));
        } else {
            _result.add(new ViewTypeItem<AttrItem>(AttrYoTitleHolder.class, new AttrItem.KeyAttr(path,
                    dynamicObject)));
        }

        // The divider under the header is keyed by the class code in both fields.
        _result.add(new ViewTypeItem<AttrItem>(DividerItemView.class, new AttrItem.StringAttr(objectMeta.getCode(),
                objectMeta.getCode())));

        // Items paired with their show order, so class attributes and Name/Time addon values can
        // be interleaved by a single sort.
        final List<OrderedItem> primaryAttrs = new ArrayList<>();

        final List<ViewTypeItem<AttrItem>> extAttrs = new ArrayList<>();

        // Accumulators shared by collectAttrItems and collectTagItems, so enum and boolean values
        // from the class and from its addons each end up in one grouped row.
        final List<AttrItem.AbstractAttr> enumAttrItems = new ArrayList<>();
        final List<AttrItem.BooleanAttr> boolAttrItems = new ArrayList<>();

        // A null addon means values are read only from the object itself, with no addon fallback.
        final List<OrderedItem> localPrimary = collectAttrItems(dynamicObject, null, objectMeta.getAttributes(),
                tagCache, first, filter, enumAttrItems, boolAttrItems);
        primaryAttrs.addAll(localPrimary);

        // The first flag is passed on as the overview flag, and subclass items from collectTagNode
        // land in the same lists.
        collectTagItems(primaryAttrs, dynamicObject, tagCache, first, filter, extAttrs, enumAttrItems, boolAttrItems);

        // Sorts ascending by show order, so orders 3, 1, 2 come out as 1, 2, 3. Collections.sort
        // is stable, so equal orders keep insertion order: class attributes come before addon
        // values.
        Collections.sort(primaryAttrs, new Comparator<OrderedItem>() {
            @Override
            public int compare(OrderedItem lhs, OrderedItem rhs) {
                return lhs.order - rhs.order;
            }
        });

        for (OrderedItem orderedItem : primaryAttrs) {
            _result.add(orderedItem.item);
        }

        // The group row is added only when at least one enum item exists, so an object with no
        // enum values gets no empty group.
        if (!enumAttrItems.isEmpty()) {
            Collections.sort(enumAttrItems, new Comparator<AttrItem.AbstractAttr>() {
                @Override
                public int compare(AttrItem.AbstractAttr lhs, AttrItem.AbstractAttr rhs) {
                    return lhs.getSource().getShowOrder() - rhs.getSource().getShowOrder();
                }
            });
            _result.add(createEnumGroup(enumAttrItems));
        }

        if (!boolAttrItems.isEmpty()) {
            Collections.sort(boolAttrItems, new Comparator<AttrItem.BooleanAttr>() {
                @Override
                public int compare(AttrItem.BooleanAttr lhs, AttrItem.BooleanAttr rhs) {
                    return lhs.getSource().getShowOrder() - rhs.getSource().getShowOrder();
                }
            });
            // All boolean values become a single AttrTagSetBox row, which draws one chip for each
            // value.
            _result.add(new ViewTypeItem<AttrItem>(AttrTagSetBox.class, new AttrItem.EmptyListAttr(boolAttrItems)));
        }

        // Items added by subclasses follow the grouped rows, unsorted and in the order they were
        // added.
        _result.addAll(extAttrs);

        // The closing AttrDividerHolder row is the one inflateLayout gives the foot layout.
        _result.add(new ViewTypeItem<AttrItem>(AttrDividerHolder.class, new AttrItem.StringAttr(objectMeta.getCode(),
                objectMeta.getCode())));

        return _result;
    }

    /**
     * Walks the class's addons. Value addons with code Name add the full-name and short-name
     * attributes, and those with code Time add the datetime attribute. Position is parsed but adds
     * no item, and other value addons add nothing. App-level addons are skipped, including Track
     * and Route. Every other addon is handed to collectTagNode.
     */
    private void collectTagItems(@NonNull List<OrderedItem> primaryAttrs, @NonNull DynamicObject dynamicObject,
                                 @NonNull TagCache tagCache, boolean overview, @Nullable ItemFilter filter,
                                 @NonNull List<ViewTypeItem<AttrItem>> extAttrs,
                                 @NonNull List<AttrItem.AbstractAttr> enumAttrItems,
                                 @NonNull List<AttrItem.BooleanAttr> boolAttrItems) {
        final YoClass objectMeta = dynamicObject.getObject().getEntity();

        for (BaseAddon baseAddon : objectMeta.getAddons()) {
            if (ValueAddon.class.isInstance(baseAddon)) {
                if (ObjectUtils.equalsLoosely("Name", baseAddon.getCode())) {
                    // The cast assumes an addon whose code matches Name is a NameAddon; any other
                    // type here throws ClassCastException.
                    final NameAddon nameAddon = (NameAddon) baseAddon;
                    {
                        // Empty values are skipped. The filter receives the addon, so it can tell
                        // addon values apart from the class's own attributes, for which it
                        // receives null.
                        final AttributeMeta meta = objectMeta.lookupAttribute(nameAddon.getFullNameAttr());
                        final String value = dynamicObject.getAttribute(meta);
                        if (!ObjectUtils.isEmpty(value)) {
                            if (null == filter || filter.accept(nameAddon, meta, value)) {
                                // The item uses the attribute's show order, so it sorts in among
                                // the class attributes in buildItems.
                                primaryAttrs.add(new OrderedItem(meta.getShowOrder(), new ViewTypeItem<AttrItem>
                                        (TextAttrHolder.class, new AttrItem.IntAttr(meta, value))));
                            }
                        }
                    }
                    {
                        final AttributeMeta meta = objectMeta.lookupAttribute(nameAddon.getShortNameAttr());
                        final String value = dynamicObject.getAttribute(meta);
                        if (!ObjectUtils.isEmpty(value)) {
                            if (null == filter || filter.accept(nameAddon, meta, value)) {
                                primaryAttrs.add(new OrderedItem(meta.getShowOrder(), new ViewTypeItem<AttrItem>
                                        (TextAttrHolder.class, new AttrItem.IntAttr(meta, value))));
                            }
                        }
                    }
                } else if (ObjectUtils.equalsLoosely("Time", baseAddon.getCode())) {
                    final TimeAddon timeAddon = (TimeAddon) baseAddon;
                    final AttributeMeta meta = objectMeta.lookupAttribute(timeAddon.getDatetimeAttr());
                    final String value = dynamicObject.getAttribute(meta);
                    if (!ObjectUtils.isEmpty(value)) {
                        if (null == filter || filter.accept(timeAddon, meta, value)) {
                            primaryAttrs.add(new OrderedItem(meta.getShowOrder(), new ViewTypeItem<AttrItem>
                                    (TextAttrHolder.class, new AttrItem.IntAttr(meta, value))));
                        }
                    }
                } else if (ObjectUtils.equalsLoosely("Position", baseAddon.getCode())) {
                    final PositionAddon positionAddon = (PositionAddon) baseAddon;
                    final Position3D position3D = positionAddon.parse(dynamicObject);

                    Position3D.isValid(position3D);
                }
                // Every value addon ends here, so even value addons with unrecognized codes never
                // reach collectTagNode.
                continue;
            } else if (com.melvario.yomemory.common.addon.BaseAddon.class.isInstance(baseAddon)) {
                if (ObjectUtils.equalsLoosely("Track", baseAddon.getCode())) {
                    // ignore track
                } else if (ObjectUtils.equalsLoosely("Route", baseAddon.getCode())) {
                    // ignore route
                }
                // App-level addons also stop here, so Track, Route and any other code in that
                // hierarchy produce no items.
                continue;
            }

            collectTagNode(baseAddon, primaryAttrs, dynamicObject, tagCache, overview, filter,
                    extAttrs, enumAttrItems, boolAttrItems);
        }
    }

    /**
     * Maps a holder class to a new instance by identity comparison, with an unchecked cast to T.
     * All holders get the presenter and parent. Object, overview, array and tag holders also get
     * the tag cache, and the interactive ones get the action listener. A class not listed returns
     * null.
     */
    public <T extends ItemAdapter.ItemViewHolder> T createView(@NonNull Class<T> viewClass,
                                                               @NonNull ListPresenter<?, ?, ?> presenter,
                                                               @NonNull ViewGroup parent, @NonNull TagCache tagCache,
                                                               @NonNull AttrActionListener itemActionListener) {
        if (AttrTitleHolder.class == viewClass) {// path title
            return (T) new AttrTitleHolder(presenter, parent);
        } else if (AttrYoTitleHolder.class == viewClass) {// object title
            return (T) new AttrYoTitleHolder(presenter, parent, itemActionListener);
        } else if (AttrYoOverviewHolder.class == viewClass) {
            return (T) new AttrYoOverviewHolder(presenter, parent, tagCache, itemActionListener);
        } else if (AttrAddHolder.class == viewClass) {// add
            return (T) new AttrAddHolder(presenter, parent, itemActionListener);
        } else if (TextAttrHolder.class == viewClass) {// text
            return (T) new TextAttrHolder(presenter, parent);
        } else if (TextPhoneAttrHolder.class == viewClass) {// phone text
            return (T) new TextPhoneAttrHolder(presenter, parent);
        } else if (AttrYoHolder.class == viewClass) {// object
            return (T) new AttrYoHolder(false, presenter, parent, tagCache, itemActionListener);
        } else if (AttrImageIconHolder.class == viewClass) {
            return (T) new AttrImageIconHolder(presenter, parent, itemActionListener);
        } else if (AttrImageThumbHolder.class == viewClass) {
            return (T) new AttrImageThumbHolder(presenter, parent, itemActionListener);
        } else if (AttrGpsHolder.class == viewClass) {
            return (T) new AttrGpsHolder(presenter, parent, itemActionListener);
        } else if (AttrDividerHolder.class == viewClass) {// divider
            return (T) new AttrDividerHolder(presenter, parent);
        } else if (ArrayAttrHolder.class == viewClass) {
            return (T) new ArrayAttrHolder(presenter, parent, tagCache, itemActionListener);
        } else if (TextArrayHolder.class == viewClass) {
            return (T) new TextArrayHolder(presenter, parent);
        } else if (TagAttrHolder.class == viewClass) {
            return (T) new TagAttrHolder(false, presenter, parent, tagCache, itemActionListener);
        } else if (ImageArrayHolder.class == viewClass) {
            return (T) new ImageArrayHolder(presenter, parent, itemActionListener);
        } else if (DividerItemView.class == viewClass) {// divider
            return (T) new DividerItemView(presenter, parent);
        } else if (AttrTagSetBox.class == viewClass) {
            return (T) new AttrTagSetBox(presenter, parent);
        } else if (AttrSetHolder.class == viewClass) {
            return (T) new AttrSetHolder(presenter, parent);
        } else if (EmptyArrayHolder.class == viewClass) {
            return (T) new EmptyArrayHolder(presenter, parent);
        }
        return null;
    }

    /**
     * Appends one addon's section to items. If the addon yields no values, nothing is added, not
     * even the divider. Otherwise it adds a divider, a dict row when the object holds data for the
     * addon, and the attribute items in the order collectAttrItems produced them, without sorting.
     * The enum group and boolean set follow.
     */
    protected void addSectionItems(@NonNull List<ViewTypeItem<AttrItem>> items, @NonNull DynamicObject
            dynamicObject, @NonNull BaseAddon baseAddon, @NonNull TagCache tagCache, boolean overview,
                                   @Nullable ItemFilter filter) {
        final List<AttrItem.AbstractAttr> enumAttrItems = new ArrayList<>();
        final List<AttrItem.BooleanAttr> boolAttrItems = new ArrayList<>();
        final List<OrderedItem> serviceAttrs = collectAttrItems(dynamicObject, baseAddon, baseAddon.getAttributes(),
                tagCache, overview, filter, enumAttrItems, boolAttrItems);

        // Counts all three outputs, so a section with just one enum value still gives 0 + 0 + 1 =
        // 1 and is shown.
        final int valueSize = serviceAttrs.size() + boolAttrItems.size() + enumAttrItems.size();
        if (valueSize == 0) {
            return;
        }

        items.add(new ViewTypeItem<AttrItem>(DividerItemView.class, new AttrItem.StringAttr("", "")));
        // Addon data is looked up by the addon's code. The rating entity resolved from the tag
        // cache for that data is passed to the subclass, which builds the row.
        final AddonObject addonObject = dynamicObject.getAddonObject(baseAddon.getCode());
        if (addonObject != null) {
            final RatingAttr ratingAttr = tagCache.getEntity(addonObject.getObject());
            ViewTypeItem<AttrItem> dictRatings = createDictItem(addonObject, ratingAttr);
            items.add(dictRatings);
        }

        for (OrderedItem orderedItem : serviceAttrs) {
            items.add(orderedItem.item);
        }

        if (!enumAttrItems.isEmpty()) {
            Collections.sort(enumAttrItems, new Comparator<AttrItem.AbstractAttr>() {
                @Override
                public int compare(AttrItem.AbstractAttr lhs, AttrItem.AbstractAttr rhs) {
                    return lhs.getSource().getShowOrder() - rhs.getSource().getShowOrder();
                }
            });
            items.add(createEnumGroup(enumAttrItems));
        }

        if (!boolAttrItems.isEmpty()) {
            Collections.sort(boolAttrItems, new Comparator<AttrItem.BooleanAttr>() {
                @Override
                public int compare(AttrItem.BooleanAttr lhs, AttrItem.BooleanAttr rhs) {
                    return lhs.getSource().getShowOrder() - rhs.getSource().getShowOrder();
                }
            });
            items.add(new ViewTypeItem<AttrItem>(AttrTagSetBox.class, new AttrItem.EmptyListAttr(boolAttrItems)));
        }
    }

    /**
     * Returns unsorted ordered items for each non-empty value. Text, int, real, bool and time
     * values pass the filter first. Bools go to boolAttrItems when that list is given, and
     * phone-typed values get the phone holder. Enum values go to enumAttrItems through
     * createEnumItem. Array and dict values are parsed into list and map items. References are
     * resolved through the tag cache into object or image items. Any other value type yields
     * nothing.
     */
    protected List<OrderedItem> collectAttrItems(@NonNull DynamicObject dynamicObject,
                                                 @Nullable BaseAddon baseAddon,
                                                 @NonNull Collection<? extends AttributeMeta> attributes,
                                                 @NonNull TagCache tagCache, boolean overview,
                                                 @Nullable ItemFilter filter,
                                                 @NonNull List<AttrItem.AbstractAttr> enumAttrItems,
                                                 @Nullable List<AttrItem.BooleanAttr> boolAttrItems) {
        final List<OrderedItem> attrItemList = new ArrayList<>();
        for (AttributeMeta attributeMeta : attributes) {
            String s = dynamicObject.getAttribute(attributeMeta);
            // Only a null value triggers the addon fallback. A non-null value from the object is
            // used as is, and is then skipped if it counts as empty.
            if (null == s && null != baseAddon) {
                final AddonObject addonObject = dynamicObject.getAddonObject(baseAddon.getCode());
                if (null != addonObject) {
                    s = addonObject.getValue(attributeMeta);
                }
            }

            final ValueType valueType = attributeMeta.getValueType();
            final int order = attributeMeta.getShowOrder();
            if (ObjectUtils.isEmpty(s)) {
                continue;
            } else if (ValueType.TEXT == valueType ||
                    ValueType.INT == valueType ||
                    ValueType.REAL == valueType ||
                    ValueType.BOOL == valueType ||
                    ValueType.TIME == valueType) {
                if (null != filter && !filter.accept(baseAddon, attributeMeta, s)) {
                    continue;
                } else if (ValueType.BOOL == valueType && null != boolAttrItems) {
                    boolAttrItems.add(new AttrItem.BooleanAttr(attributeMeta, ObjectUtils
                            .toBoolean(s, false)));
                } else {
                    final ViewTypeItem<AttrItem> typeItem;

                    final String mimeType = attributeMeta.getLogicType().getKey();

                    // Phone values get TextPhoneAttrHolder. Email and all other logic types get
                    // the plain TextAttrHolder, so the email branch builds the same item as the
                    // default branch.
                    if (ObjectUtils.equalsLoosely(MimeType.ContactMimeType.PHONE.getKey(), mimeType)) {
                        typeItem = new ViewTypeItem<AttrItem>(TextPhoneAttrHolder.class, new AttrItem
                                .IntAttr(attributeMeta, s));
                    } else if (ObjectUtils.equalsLoosely(MimeType.ContactMimeType.EMAIL.getKey(), mimeType)) {
                        typeItem = new ViewTypeItem<AttrItem>(TextAttrHolder.class, new AttrItem.IntAttr(attributeMeta,
                                s));
                    } else {
                        typeItem = new ViewTypeItem<AttrItem>(TextAttrHolder.class, new AttrItem.IntAttr(attributeMeta,
                                s));
                    }
                    attrItemList.add(new OrderedItem(order, typeItem));
                }
            } else if (ValueType.ENUM == valueType) {
                // Enum values are not passed through the filter here. A null from the subclass
                // drops the value.
                AttrItem.AbstractAttr enumItem = createEnumItem(tagCache, attributeMeta, s);
                if (null != enumItem) {
                    enumAttrItems.add(enumItem);
                }
            } else if (ValueType.ARRAY == valueType) {
                // Array and dict values also bypass the filter. The array becomes a ListAttr for
                // ArrayAttrHolder, and the dict becomes a MapAttr shown by EmptyArrayHolder.
                attrItemList.add(new OrderedItem(order, new ViewTypeItem<AttrItem>(ArrayAttrHolder.class, new AttrItem
                        .ListAttr(attributeMeta, TagUtils.ListJson.parseList(s)))));
            } else if (ValueType.DICT == valueType) {
                attrItemList.add(new OrderedItem(order, new ViewTypeItem<AttrItem>(EmptyArrayHolder.class, new AttrItem
                        .MapAttr(attributeMeta, TagUtils.MapJson.parseMap(s)))));
            } else if (ValueType.REFERENCE == valueType) {
                // The value is a key into the tag cache. The lookup comes before the filter, so a
                // missing target is logged even when the filter would have rejected it.
                final MutableObject.MutableObjectHolder objectHolder =
                        tagCache.getTag(s);

                if (objectHolder == null) {
                    LogUtil.warn(getName(), "attr reference object not found: " + s,
                            null);
                    continue;
                }
                if (null != filter && !filter.accept(baseAddon, attributeMeta, s)) {
                    continue;
                }
                if (DynamicObject.class.isInstance(objectHolder)) {
                    // The object row receives the negated overview flag, so with overview true it
                    // gets false.
                    attrItemList.add(new OrderedItem(order, new ViewTypeItem<AttrItem>(AttrYoHolder.class, new
                            AttrItem.LocationAttr(attributeMeta.getName(), attributeMeta, (DynamicObject)
                            objectHolder, !overview))));
                } else if (FileBookItem.class.isInstance(objectHolder)) {
                    final FileBookItem fileBookItem = (FileBookItem) objectHolder;
                    // Only files whose top media type is IMAGE produce an icon row; other files
                    // and other holder types add nothing.
                    if (MediaType.IMAGE == fileBookItem.getFileType()
                            .getTopType()) {
                        attrItemList.add(new OrderedItem(order, new ViewTypeItem<AttrItem>(AttrImageIconHolder
                                .class, new AttrItem.BookAttr(attributeMeta.getName(), attributeMeta,
                                fileBookItem))));
                    }
                }
            }
        }
        return attrItemList;
    }

    /**
     * Returns the item for one enum tag, or null to leave the value out.
     */
    @Nullable
    protected abstract AttrItem.AbstractAttr createEnumItem(@NonNull TagCache tagCache,
                                                            @NonNull AttributeMeta attributeMeta, @NonNull String tag);


    /**
     * Builds the single dict row placed at the head of an addon section that has addon data.
     */
    protected abstract ViewTypeItem<AttrItem> createDictItem(@NonNull AddonObject addonObject, RatingAttr ratingAttr);


    /**
     * Wraps the enum items, already sorted by show order, into one row.
     */
    protected abstract ViewTypeItem<AttrItem> createEnumGroup(@NonNull List<AttrItem.AbstractAttr> enumAttrItems);

    /**
     * Receives each addon that is neither a value addon nor an app-level addon, along with the
     * shared lists. Items put in primaryAttrs are sorted by order later, while items put in
     * extAttrs appear after the grouped rows exactly as added.
     */
    protected abstract void collectTagNode(@NonNull BaseAddon baseAddon,
                                           @NonNull List<OrderedItem> primaryAttrs,
                                           @NonNull DynamicObject dynamicObject,
                                           @NonNull TagCache tagCache, boolean overview, @Nullable ItemFilter filter,
                                           @NonNull List<ViewTypeItem<AttrItem>> extAttrs,
                                           @NonNull List<AttrItem.AbstractAttr> enumAttrItems,
                                           @NonNull List<AttrItem.BooleanAttr> boolAttrItems);

    /**
     * Pairs a view item with its show order. The order is used only by the sort in buildItems;
     * addSectionItems just unwraps the item.
     */
    protected static class OrderedItem {
        final int order;
        @NonNull
        final ViewTypeItem<AttrItem> item;

        OrderedItem(int order, @NonNull ViewTypeItem<AttrItem> item) {
            this.order = order;
            this.item = item;
        }
    }

    /**
     * Returning false drops the value. The addon is null for the class's own attributes. It is
     * consulted for scalar, reference and Name/Time addon values, but never for enum, array or
     * dict values.
     */
    public static interface ItemFilter {
        boolean accept(@Nullable BaseAddon baseAddon, @NonNull AttributeMeta attributeMeta, @Nullable String s);
    }

    /**
     * Both title holders share the title layout and AttrDividerHolder gets the foot layout.
     * Everything else, including DividerItemView, gets the body layout. Inflating with a null root
     * means the layout parameters of the XML root are not applied.
     */
    public static ViewGroup inflateLayout(@NonNull Class<? extends ItemAdapter.ItemViewHolder> viewClass, @NonNull
    LayoutInflater layoutInflater) {
        if ((AttrTitleHolder.class == viewClass) || (AttrYoTitleHolder.class == viewClass)) {
            return (ViewGroup) layoutInflater.inflate(R.layout.attr_box_title, null);
        } else if (AttrDividerHolder.class == viewClass) {
            return (ViewGroup) layoutInflater.inflate(R.layout.attr_box_foot, null);
        }
        return (ViewGroup) layoutInflater.inflate(R.layout.attr_box_body, null);
    }

}
