/*
 * Runtime class built from a ClassDefine (create) or from raw parts (ClassManager.createClass): it
 * owns an identity wrapper around itself, its addons, its own attributes minus the id attributes,
 * and a binding table that maps attribute codes either to a plain attribute or to an attribute of
 * one of its addons. readAttributeValue and writeAttributeValue use that table to route values
 * between a DynamicObject's own values and its addon objects. buildSnapshot fills a new
 * DynamicObject with formatted defaults, and createDraft builds on it. Version stamps are pushed
 * to attributes and addons during construction and again by setModifiedTime.
 */
package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.addon.AddonDefine;
import org.melvario.addon.AddonException;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.addon.NameAddon;
import org.melvario.addon.TimeAddon;
import org.melvario.addon.ValueAddon;
import org.melvario.util.CollectionUtils;
import org.melvario.util.KeyAliasMap;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.IsoTimeFormats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * YoClass<br>
 */
public final class YoClass extends AbstractDefine implements MutableObject, MutableObject.MutableObjectHolder<YoClass> {

    private static final String LOG_TAG = "YoClass";

    /**
     * Descriptor class reported by every YoClass, and the prefix of toString.
     */
    public static final String TYPE_NAME = "YoObject";

    /**
     * Sentinel instance built by the private constructor, with level 0, no addons and no
     * attributes.
     */
    public static final YoClass NULL = new YoClass();

    /**
     * Identity wrapper around this instance; like the other transient fields, it is skipped by
     * Java serialization and by Gson by default.
     */
    private final transient ObjectImpl<YoClass> identifyPlug;

    private final String desc;

    private final transient List<BaseAddon> addons = new ArrayList<>();

    /**
     * Taken from PropertyRegistry at construction; these are excluded from the stored attributes
     * but are still reachable through findAttribute and getAllAttributes.
     */
    private final transient List<AttributeDefinition> idAttributes = PropertyRegistry.getAll();

    /**
     * Lazily built cache of the id attributes followed by the own attributes; volatile, so a list
     * built by one thread is seen by others.
     */
    private transient volatile List<AttributeDefinition> allAttributes = null;

    /**
     * Binding table from attribute codes (and, for config entries, their aliases) to AttrBinding;
     * it is filled only in the constructor.
     */
    private transient KeyAliasMap<AttrBinding> attr2addon = new KeyAliasMap<>(false);

    @Override
    public ObjectKey getKey() {
        return getIdentifyInfoPlug();
    }

    @Override
    public Entity getOwner() {
        return getIdentifyObjectPlug();
    }

    @Override
    @NonNull
    public MutableObject getObject() {
        return getIdentifyPlug();
    }

    @Override
    @NonNull
    public TypeDescriptor getEntity() {
        return getClassObject();
    }

    YoClass(final int level, final long version, @NonNull final String code,
            @NonNull final String name, final String desc,
            final long gid, final long id,
            @Nullable final List<BaseAddon> addons, @NonNull final List<AttributeDefinition> attributes) {
        // null goes to the superclass, so attributes are set only after the exclusion filter
        // below.
        super(new TypeDescriptor.AbstractTypeDescriptor(code, name) {
            @Override
            @NonNull
            public String getClazz() {
                return TYPE_NAME;
            }
        }, null); //attributes is null

        // The wrapper must exist before initAttributes, which reads its modified time.
        this.identifyPlug = new ObjectImpl<>(this, version, gid, id);
        this.desc = desc;
        CollectionUtils.addCollectionItems(this.addons, addons);
        // Stamps must be applied before filtering and binding; it touches the id attributes, the
        // copied addons and every given attribute, including those about to be excluded.
        this.initAttributes(attributes);
        // Example: at level 2, attributes [title, loc_lat, id] where id is an id attribute leave
        // only [title].
        this.setAttributes(excludeAttributes(level, attributes, this.getIdAttributes()));

        // Plain bindings are put first and addon bindings after, so for a code used by both, the
        // addon's put comes last.
        for (final AttributeDefinition attr : this.getAttributes()) {
            this.attr2addon.put(attr.getCode(), new AttrBinding(attr));
        }

        if (!CollectionUtils.isEmpty(addons)) {
            for (final BaseAddon addon : addons) {
                for (final AttributeDefinition attr : addon.getAttributes()) {
                    this.attr2addon.put(attr.getCode(), new AttrBinding(attr, addon, attr));
                }
                // Without a config an addon adds only its own attribute bindings.
                final Define cfg = addon.getConfig();
                if (null == cfg) {
                    continue;
                }
                // Each config entry's key must name an attribute of the addon, or the entry is
                // skipped; the binding is keyed by both the spec's code and that key, keeps the
                // spec as its attribute, and points at the addon's own definition.
                for (final Map.Entry<String, AttributeSpec> attr : cfg.getAttributeMap().entrySet()) {
                    final AttributeSpec s = attr.getValue();
                    final String addonAttrCode = attr.getValue().getCode();
                    final AttributeDefinition attrDef = addon.findAttribute(attr.getKey());
                    if (null == attrDef) {
                        continue;
                    }
                    this.attr2addon.put(new Synonyms(addonAttrCode, attr.getKey()), new AttrBinding(s, addon, attrDef));
                }
            }
        }
    }

    private YoClass() {
        // Level 0 also drops the location attributes, though the list is empty anyway.
        this(0, DEFAULT_ID, "NULL", "NULL", "NULL", DEFAULT_ID, DEFAULT_TIME, null, Collections.<AttributeDefinition>emptyList());
    }

    @SafeVarargs
    private static List<AttributeDefinition> excludeAttributes(
            final int level, final List<AttributeDefinition> src, final List<AttributeDefinition>... remains) {
        final HashSet<String> exclude = new HashSet<>();
        // Location attributes are dropped only at level 2 or below.
        if (level <= 2) {
            exclude.add("loc_lon");
            exclude.add("loc_lat");
            exclude.add("loc_alt");
        }

        // Every code found in any of the given lists is excluded as well.
        for (final List<AttributeDefinition> plist : remains) {
            for (final AttributeDefinition attr : plist) {
                exclude.add(attr.getCode());
            }
        }

        final List<AttributeDefinition> remained = new ArrayList<>();
        // Attributes that remain keep their original order.
        for (final AttributeDefinition attr : src) {
            if (exclude.contains(attr.getCode())) {
                continue;
            }
            remained.add(attr);
        }

        return remained;
    }

    public static YoClass create(@NonNull final ClassManager manager, final long version, @NonNull final ClassDefine def) {
        final String type = def.getCode();

        final Map<String, AddonDefine> cfgMap = def.getAbilityConfig();
        final List<BaseAddon> addons = new ArrayList<>();
        for (final String addonCode : def.getAddonCodes()) {
            // The lookup triggers the manager's lazy addon loading; an unknown code is logged and
            // thrown as AddonException, so one bad code stops the whole class.
            final BaseAddon src = manager.findAddonByCode(addonCode);
            if (null == src) {
                final AddonException exp = new AddonException(type, addonCode);
                LogUtil.error(LOG_TAG, "addon not found: clazz=" + type + ", addon=" + addonCode, exp);
                throw exp;
            }
            // Without a config map, every addon is bound with a null config.
            final AddonDefine cfg = null == cfgMap ? null : cfgMap.get(addonCode);
            final BaseAddon addon = src.withConfig(cfg);
            // The version is stamped here, and the constructor stamps each addon again through
            // initAttributes with the identity's modified time.
            addon.applyVersion(version, type);
            addons.add(addon);
        }

        final List<AttributeDefinition> attributes = new ArrayList<>();
        final Collection<AttributeSpec> specs = def.getAttributeMap().values();
        for (final AttributeSpec as : specs) {
            // Each spec becomes an attribute owned by the class code, in map order.
            final AttributeDefinition attr = new AttributeDefinition(type, as);
            attributes.add(attr);
        }

        // Identity values fall back to the default id and time constants, whatever the manager's
        // store holds.
        return new YoClass(manager.getLevel(), version, type, def.getName(), def.getDesc(),
                TypedItem.DEFAULT_ID, TimedKey.DEFAULT_TIME, addons, attributes);
    }

    // A snapshot with default values whose id is set to Long.MAX_VALUE
    public DynamicObject createDraft() {
        final DynamicObject obj = this.buildSnapshot();
        obj.getObject().setId(Long.MAX_VALUE);
        return obj;
    }

    public AttrBinding findBinding(@NonNull final AttributeMeta attr) {
        // Lookup uses only the attribute's code.
        return this.attr2addon.get(attr.getCode());
    }

    AttrBinding findBindingByKey(@NonNull final Synonyms key) {
        return this.attr2addon.get(key);
    }

    @NonNull
    public AttributeMeta resolveAttribute(@NonNull final AttributeMeta attr) {
        // An unbound attribute resolves to itself, a plain binding to its stored attribute, and an
        // addon binding to the addon's own attribute definition, so a config alias resolves to the
        // addon's attribute.
        final AttrBinding binding = this.findBindingByKey(new Synonyms(attr.getCode()));
        if (null == binding) {
            return attr;
        }
        if (null == binding.addonAttr) {
            return binding.attribute;
        }
        return binding.addonAttr.attribute;
    }

    public AttributeMeta lookupAttribute(@NonNull final AttributeMeta attr) {
        final AttrBinding binding = this.findBindingByKey(new Synonyms(attr.getCode()));
        if (null == binding) {
            return attr;
        }
        // Unlike resolveAttribute, this returns the binding's own attribute, which for a config
        // binding is the spec and not the addon definition.
        return binding.attribute;
    }

    public String readAttributeValue(@NonNull final DynamicObject obj, @NonNull final String code) {
        final AttrBinding binding = this.attr2addon.get(code); //code 只是用于获取 addon，binding 本身已包含了 addon name
        // With no binding, every addon is scanned for an attribute whose code matches loosely, and
        // each addon adds at most one value (null when the object lacks that addon).
        if (null == binding) {
            final List<String> tmpValues = new ArrayList<>();
            for (final BaseAddon addon : this.addons) {
                final AddonObject addonObj = obj.getAddonObject(addon.getCode());
                for (final AttributeDefinition attr : addon.getAttributes()) {
                    if (!ObjectUtils.equalsLoosely(attr.getCode(), code)) {
                        continue;
                    }
                    if (null == addonObj) {
                        tmpValues.add(null);
                    } else {
                        tmpValues.add(addonObj.lookupValue(code));
                    }
                    break;
                }
            }
            // The value counts only when exactly one addon matched; for example, two addons that
            // both declare "name" give null, and no match at all also gives null.
            if (tmpValues.size() != 1) {
                return null;
            }
            return tmpValues.get(0);
        }
        // A plain binding reads straight from the object's own values.
        if (null == binding.addonAttr) {
            return obj.getValue(code);
        }
        final AddonObject addonObj = obj.getAddonObject(binding.addonAttr.addon.getCode());
        if (null == addonObj) {
            return null;
        }
        // The value is read by the addon's attribute, whose code can differ from the requested
        // alias.
        return addonObj.getValue(binding.addonAttr.attribute);
    }

    public void writeAttributeValue(@NonNull final DynamicObject obj, @NonNull final String code, final String val) {
        final AttrBinding binding = this.attr2addon.get(code);
        // An unbound code and a plain binding both write to the object's own values.
        if (null == binding || null == binding.addonAttr) {
            obj.setValue(code, val);
            return;
        }

        if (ValueAddon.class.isInstance(binding.addonAttr.addon)) {
            // Among value addons, only name and time addons are handled; any other value addon
            // falls through without a write.
            if (NameAddon.class.isInstance(binding.addonAttr.addon)) {
                final NameAddon addon = (NameAddon) binding.addonAttr.addon;
                addon.writeAttribute(obj, binding.addonAttr.attribute.getCode(), val);
            } else if (TimeAddon.class.isInstance(binding.addonAttr.addon)) {
                final TimeAddon addon = (TimeAddon) binding.addonAttr.addon;
                // The text is parsed as an ISO time before it is written, so val must use that
                // format.
                addon.writeValue(obj, IsoTimeFormats.parse(val));
            }
        } else {
            // The addon object is created and attached on first write, and the value is stored
            // under the addon's attribute code.
            AddonObject addonObj = obj.getAddonObject(binding.addonAttr.addon.getCode());
            if (null == addonObj) {
                addonObj = new AddonObject(binding.addonAttr.addon);
                obj.putAddonObject(addonObj);
            }
            addonObj.setValue(binding.addonAttr.attribute.getCode(), val);
        }
    }

    private void initAttributes(@NonNull final List<AttributeDefinition> attributes) {
        // This runs inside the constructor after the identity wrapper and addon list exist, since
        // it reads the first and iterates the second.
        final long modifiedTime = this.getIdentifyPlug().getModifiedTime();
        final String code = this.getPlug().getCode();
        for (final AttributeDefinition attr : this.idAttributes) {
            attr.getIdentifyPlugView().setModifiedTime(modifiedTime);
            attr.setClazzCode(this.getCode());
        }
        for (final BaseAddon addon : this.addons) {
            addon.applyVersion(modifiedTime, code);
        }
        for (final AttributeDefinition attr : attributes) {
            attr.getIdentifyPlugView().setModifiedTime(modifiedTime);
            attr.setClazzCode(code);
        }
    }

    @NonNull
    public ObjectImpl<YoClass> getIdentifyPlug() {
        return this.identifyPlug;
    }

    public ObjectImpl<YoClass> getIdentifyInfoPlug() {
        return this.identifyPlug;
    }

    public ObjectImpl<YoClass> getIdentifyObjectPlug() {
        return this.identifyPlug;
    }

    /**
     * Each own attribute gets its formatted default, keyed by a Synonyms of its getCnuPlug()
     * value.
     */
    public DynamicObject buildSnapshot() {
        final KeyAliasMap<String> dirtyValues = new KeyAliasMap<>(false);
        for (final AttributeDefinition attr : this.getAttributes()) {
            dirtyValues.put(new Synonyms(attr.getCnuPlug()), AttributeHelper.formatValue(attr, null));
        }

        final List<AddonObject> dirtyAddons = new ArrayList<>();
        for (final BaseAddon addon : this.getAddons()) {
            final AddonDefine cfg = addon.getConfig();
            // An optional addon is left out unless a config marks it non-optional; for example, an
            // optional addon whose config has isOptional() false is included.
            if (addon.isOptional() && (null == cfg || cfg.isOptional())) {
                continue;
            }
            final AddonObject addonObj = new AddonObject(addon);
            for (final AttributeMeta attr : addon.getAttributes()) {
                final AttributeSpec spec = null == cfg ? null : cfg.getAttributeMap().get(attr.getCode());
                // A config spec for the attribute's code, when one exists, shapes the default;
                // otherwise formatValue gets null.
                addonObj.setValue(attr.getCode(), AttributeHelper.formatValue(attr, spec));
            }
            dirtyAddons.add(addonObj);
        }

        // Each snapshot gets its own identity wrapper with default ids, separate from this class's
        // identity.
        final MutableObject<YoClass> ref = new ObjectImpl<>(this, Entity.DEFAULT_ID, Entity.DEFAULT_ID, ObjectKey.ZERO_ID);
        return new DynamicObject(ref, dirtyValues, dirtyAddons);
    }

    public DynamicObject createFromMaps(@NonNull final Map<String, String> dirtyValues, @Nullable final Map<String, Map<String, String>> dirtyAddons) {
        return new DynamicObject(this, dirtyValues, dirtyAddons);
    }

    public DynamicObject createSnapshot(
            @NonNull final MutableObject<YoClass> ref,
            final KeyAliasMap<String> dirtyValues, final List<AddonObject> dirtyAddons) {
        return new DynamicObject(ref, dirtyValues, dirtyAddons);
    }

    @Override
    public String toString() {
        // Example: a class with code "task" prints as "YoObject/task", since the descriptor class
        // is always TYPE_NAME.
        return this.getPlug().getClazz() + '/' + this.getPlug().getCode();
    }

    //region Object methods


    @NonNull
    public final YoClass getClassObject() {
        // The wrapper was built around this instance in the constructor.
        return this.getIdentifyPlug().getEntity();
    }

    @Override
    public long getModifiedTime() {
        return this.getIdentifyPlug().getModifiedTime();
    }

    @Override
    public void setModifiedTime(final long value) {
        this.getIdentifyPlug().setModifiedTime(value);
        // Every id attribute and own attribute is restamped to match.
        for (final AttributeDefinition obj : this.getAllAttributes()) {
            obj.getIdentifyPlugView().setModifiedTime(value);
        }
    }

    @Override
    public final long getId() {
        return this.getIdentifyPlug().getId();
    }

    @Override
    public void setId(final long value) {
        this.getIdentifyPlug().setId(value);
    }

    @Override
    public final long getSequence() {
        return this.getIdentifyPlug().getSequence();
    }

    @Override
    public void setGid(final long gid) {
        // The gid is taken only while the identity's sequence still equals TypedItem.DEFAULT_ID;
        // after that, calls are ignored.
        if (TypedItem.DEFAULT_ID != this.getIdentifyPlug().getSequence()) {
            //gid has been set, ignore
            return;
        }
        this.getIdentifyPlug().setGid(gid);
    }

    //endregion

    //region Type methods

    @Override
    @NonNull
    public String getType() {
        // The type is the class code, not TYPE_NAME.
        return this.getPlug().getCode();
    }

    //endregion

    @Nullable
    public <A extends BaseAddon> A findAddon(@NonNull final String code) {
        // Returns the first addon whose code matches loosely; the unchecked cast means a wrong
        // type A only fails where the caller uses the result.
        for (final BaseAddon addon : this.addons) {
            if (ObjectUtils.equalsLoosely(addon.getCode(), code)) {
                //noinspection unchecked
                return (A) addon;
            }
        }
        return null;
    }

    public List<BaseAddon> getAddons() {
        // Returns the live list, so callers can change this class's addons.
        return this.addons;
    }

    @Override
    @Nullable
    public AttributeDefinition findAttribute(@NonNull final String code) {
        // Own attributes are searched first; id attributes are then matched exactly on code or
        // name.
        final AttributeDefinition def = super.findAttribute(code);
        if (null != def) {
            return def;
        }
        for (final AttributeDefinition attr : this.getIdAttributes()) {
            if (attr.getCode().equals(code) || attr.getName().equals(code)) {
                return attr;
            }
        }
        return null;
    }

    @NonNull
    public List<AttributeDefinition> getIdAttributes() {
        return this.idAttributes;
    }

    @NonNull
    public List<AttributeDefinition> getAllAttributes() {
        // Concurrent first calls may each build an equal list, and the last write wins; the list
        // is unmodifiable.
        if (null == this.allAttributes) {
            final List<AttributeDefinition> all = new ArrayList<>();
            all.addAll(this.getIdAttributes());
            all.addAll(this.getAttributes());
            this.allAttributes = Collections.unmodifiableList(all);
        }
        return this.allAttributes;
    }

    /**
     * One entry of the binding table: name is the bound attribute's code, and addonAttr is null
     * for a plain class attribute.
     */
    public static class AttrBinding {
        @NonNull
        final String name;


        @NonNull
        final AttributeMeta attribute;

        @Nullable
        final AddonAttr addonAttr;

        private AttrBinding(@NonNull final AttributeMeta attr) {
            this.name = attr.getCode();
            this.attribute = attr;
            this.addonAttr = null;
        }

        /**
         * For config bindings attr is the spec and addonAttr is the addon's own definition;
         * otherwise both are the same addon attribute.
         */
        private AttrBinding(@NonNull final AttributeMeta attr, @NonNull final BaseAddon addon, @NonNull final AttributeMeta addonAttr) {
            this.name = attr.getCode();
            this.attribute = attr;
            this.addonAttr = new AddonAttr(addon, addonAttr);
        }

        // region Getters

        @NonNull
        public AttributeMeta getAttribute() {
            return this.attribute;
        }

        @Nullable
        public AddonAttr getAddonAttr() {
            return this.addonAttr;
        }

        //endregion
    }

    /**
     * Pairs an addon with one of its attributes so reads and writes can find the right addon
     * object.
     */
    public static class AddonAttr {
        @NonNull
        final BaseAddon addon;

        @NonNull
        final AttributeMeta attribute;                   //addon's attribute, code may be confused with YoClass's attribute

        private AddonAttr(@NonNull final BaseAddon addon, @NonNull final AttributeMeta attribute) {
            this.addon = addon;
            this.attribute = attribute;
        }

        //region Getters

        @NonNull
        public BaseAddon getAddon() {
            return this.addon;
        }

        @NonNull
        public AttributeMeta getAttribute() {
            return this.attribute;
        }

        //endregion
    }

}
