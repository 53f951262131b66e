/*
 * Defines an addon: a named set of attribute definitions, plus an identity record, an optional
 * flag and an optional config that can rename or replace attributes. All identity getters and
 * setters delegate to one ObjectImpl built in the constructor, so the addon serves as its own key,
 * owner and type descriptor. Per-object data lives in AddonObject instances stored on a
 * DynamicObject under the addon code, and getAttribute, getAttributes and newObject read or create
 * them there. With a config, attrMap translates own attribute codes to config keys for reads, and
 * getEffectiveAttrs swaps in config specs.
 */
package org.melvario.addon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.AbstractDefine;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.AttributeMeta;
import org.melvario.model.AttributeSpec;
import org.melvario.model.ClassManager;
import org.melvario.model.Copyable;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.Entity;
import org.melvario.model.TypedItem;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectImpl;
import org.melvario.model.ObjectKey;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.ValueType;
import org.melvario.util.MimeType;

/**
 * <p>An addon with associated definitions for certain attributes. In general, an addon is a set of {@link AttributeMeta}s including header information of the addon.</p>
 */
public class BaseAddon extends AbstractDefine implements Copyable, MutableObject, MutableObject.MutableObjectHolder<BaseAddon> {

    private static final String LOG_TAG = "YoAddon";
    protected static final String TYPE_NAME = "addon";
    /**
     * Placeholder instance built by the private constructor, with no class manager, no attributes,
     * and the generic type name as code, name and description.
     */
    static final BaseAddon NULL = new BaseAddon();

    @NonNull
    private final ClassManager classManager;
    /**
     * Identity record for this addon. Every id, sequence and time accessor reads or writes it.
     */
    private final ObjectImpl<BaseAddon> identifyPlug;
    private final String desc;
    private final boolean optional;
    /**
     * Boolean attribute whose code is the addon code plus "_able", with a default taken from this
     * addon's optional flag.
     */
    private final AttributeDefinition optionalAttr;
    @Nullable
    private final AddonDefine config;
    /**
     * Maps an own attribute code to the code actually read from an AddonObject. It stays empty
     * when there is no config.
     */
    private final Map<String, String> attrMap;

    private BaseAddon() {
        this(null, TypedItem.DEFAULT_ID, TYPE_NAME, TYPE_NAME, TYPE_NAME, false, null, new ArrayList<AttributeDefinition>());
    }

    BaseAddon(@NonNull ClassManager classManager, long id, @NonNull String code, @NonNull String name, String desc, boolean optional, @Nullable AddonDefine config, @NonNull AttributeDefinition... attributes) {
        this(classManager, id, code, name, desc, optional, config, Arrays.asList(attributes));
    }

    BaseAddon(@NonNull ClassManager classManager, long id, @NonNull String code, @NonNull String name, String desc, boolean optional, @Nullable AddonDefine config, @NonNull List<AttributeDefinition> attributes) {
        // The anonymous descriptor fixes the class to "addon" for every instance, whatever its
        // code.
        super(new TypeDescriptor.AbstractTypeDescriptor(code, name) {
            @Override
            public @NonNull
            String getClazz() {
                return TYPE_NAME;
            }
        }, attributes);

        this.classManager = classManager;
        // The id goes into the identity record together with the default entity id and a zero
        // object id.
        this.identifyPlug = new ObjectImpl<>(this, id, Entity.DEFAULT_ID.longValue(), ObjectKey.ZERO_ID.longValue());
        this.desc = desc;
        this.optional = optional;
        this.optionalAttr = new AttributeDefinition(code, code + "_able", name, MimeType.UNCERTERN,
                ValueType.BOOL, null, false, false, ValueType.formatValue(ValueType.BOOL, optional), null, null, null, null, 0);
        if (config == null) {
            this.config = null;
        } else {
            this.config = config;
        }
        this.attrMap = new HashMap<>();
        if (this.config != null) {
            // The config receives the addon code before the code map is built.
            this.config.accept(code);
            // Identity entries are added first, so every own attribute resolves to itself unless
            // the config overrides it.
            for (AttributeDefinition a : this.getAttributes()) {
                this.attrMap.put(a.getCode(), a.getCode());
            }
            // merge attributes from config
            for (Map.Entry<String, AttributeSpec> entry : this.config.getAttributeMap().entrySet()) {
                // Each entry is keyed by the spec's own code and holds its config key. For
                // example, own attribute x_min plus a config entry "lon_min" whose spec has code
                // x_min gives x_min → lon_min, so reads of x_min look up lon_min.
                this.attrMap.put(entry.getValue().getCode(), entry.getKey());
            }
        }
    }

    @NonNull
    public ClassManager getClassManager() {
        return classManager;
    }

    @NonNull
    @Override
    public MutableObject<BaseAddon> getObject() {
        return this.identifyPlug;
    }

    public MutableObject<BaseAddon> getIdentifyPlug() {
        return getObject();
    }

    public MutableObject<BaseAddon> getIdentifyPlugRef() {
        return getObject();
    }

    /**
     * Key and owner both return the identity record.
     */
    @Override
    public ObjectKey getKey() {
        return getIdentifyPlug();
    }

    @Override
    public Entity getOwner() {
        return getIdentifyPlugRef();
    }

    @Override
    public @NonNull
    TypeDescriptor getEntity() {
        return this.self();
    }

    @Override
    public @NonNull
    String getType() {
        return this.self().getCode();
    }

    @NonNull
    public final BaseAddon self() {
        return this;
    }

    public BaseAddon copy() {
        // Rebuilds with the same config and attribute list, passing the name through
        // DrawableFactory.resolve.
        return new BaseAddon(this.classManager, this.getObject().getModifiedTime(), this.getCode(), DrawableFactory.resolve(this.getNameDesc()), this.desc, this.optional, this.config, this.getAttributes());
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public long getModifiedTime() {
        return this.getObject().getModifiedTime();
    }

    @Override
    public void setModifiedTime(long modifiedTime) {
        this.getObject().setModifiedTime(modifiedTime);
    }

    @Override
    public final long getId() {
        return this.getObject().getId();
    }

    @Override
    public void setId(long id) {
        this.getObject().setId(id);
    }

    @Override
    public final long getSequence() {
        return this.getObject().getSequence();
    }

    @Override
    public void setGid(long gid) {
        this.getObject().setGid(gid);
    }

    public String getDesc() {
        return this.desc;
    }

    public boolean isOptional() {
        return optional;
    }

    @Nullable
    public AddonDefine getConfig() {
        return config;
    }

    /**
     * Returns null when the object carries no value set for this addon.
     */
    public String getAttribute(@NonNull DynamicObject dynamicObject, String code) {
        AddonObject obj = dynamicObject.getAddonObject(this.getCode());
        if (obj == null) {
            return null;
        }
        if (this.config != null) {
            // With a config, the requested code is translated through attrMap before the lookup.
            return obj.lookupValue(this.attrMap.get(code));
        }
        return obj.lookupValue(code);
    }

    /**
     * Unlike getAttribute, this attaches an empty AddonObject when none exists, so calling it
     * changes the DynamicObject. The result is a read-only view.
     */
    public Map<String, String> getAttributes(@NonNull DynamicObject dynamicObject) {
        AddonObject obj = dynamicObject.getAddonObject(this.getCode());
        if (obj == null) {
            obj = new AddonObject(this);
            dynamicObject.putAddonObject(this.getCode(), obj);
        }
        return obj.getValues();
    }

    /**
     * Replaces any AddonObject already stored under this addon's code.
     */
    public AddonObject newObject(@NonNull DynamicObject dynamicObject, @NonNull Map<String, String> values) {
        AddonObject obj = new AddonObject(this, values);
        dynamicObject.putAddonObject(this.getCode(), obj);
        return obj;
    }

    /**
     * Builds an object with explicit ids but does not attach it to any DynamicObject.
     */
    @NonNull
    public AddonObject newObjectAt(long objectId, long audit_d, Map<String, String> values) {
        return new AddonObject(this, objectId, audit_d, values);
    }

    @Nullable
    public AttributeSpec findConfigAttr(@NonNull String code) {
        AddonDefine config = this.getConfig();
        if (config == null) {
            return null;
        }
        return config.getAttributeMap().get(code);
    }

    /**
     * Returns the own attributes in order, each replaced by the config spec stored under the same
     * key when one exists. Without a config, or with an empty config map, the own attributes are
     * returned unchanged.
     */
    public Collection<AttributeMeta> getEffectiveAttrs() {
        List<AttributeMeta> attrs = new ArrayList<>(5);
        AddonDefine config = this.getConfig();
        Map<String, AttributeSpec> globalAttrMap = config == null ? null : config.getAttributeMap();
        if (globalAttrMap == null || globalAttrMap.isEmpty()) {
            attrs.addAll(this.getAttributes());
        } else {
            for (AttributeDefinition a : this.getAttributes()) {
                AttributeSpec global = globalAttrMap.get(a.getCode());
                if (global != null) {
                    attrs.add(global);
                } else {
                    attrs.add(a);
                }
            }
        }
        return attrs;
    }

    /**
     * New copy with different config.
     */
    public BaseAddon withConfig(@Nullable AddonDefine config) {
        // Keeps the name, description, optional flag and attributes, and changes only the config.
        // The constructor rebuilds the attribute code map for the new config.
        return new BaseAddon(this.classManager, this.getObject().getModifiedTime(), this.getObject().getType(), DrawableFactory.resolve(this.getNameDesc()), this.desc, this.isOptional(), config, this.getAttributes());
    }
}
