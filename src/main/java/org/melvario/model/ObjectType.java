package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.app.YoApplication;
import org.melvario.util.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic Object type definition.
 */
public class ObjectType
        implements Serializable, TypeDescriptor {

    /**
     * Must be set through setApplication before any type is built from a string resource.
     */
    private static YoApplication application;

    /**
     * Prefix used only by toString. It stays null until setApplication runs, so toString then
     * starts with "null".
     */
    private static String protocal;

    /**
     * All type instances.
     */
    private static final Map<String, List<ObjectType>> type2list = new HashMap<>();

    /**
     * Unknown type.
     */
    public static final ObjectType UNKNOWN = new ObjectType("class", "NULL", "NULL");

    /**
     * Dynamic addon entity class.
     */
    public static final ObjectType DYNAMIC_ADDON = new ObjectType("class", "dynamic_addon", "dynamic_addon");

    /**
     * Dynamic attribute entity class.
     */
    public static final ObjectType DYNAMIC_ATTR = new ObjectType("class", "dynamic_attr", "dynamic_attr");

    /**
     * Dynamic class entity class.
     */
    public static final ObjectType DYNAMIC_CLASS = new ObjectType("class", "dynamic_class", "dynamic_class");

    /**
     * primitive class entity class.
     */
    public static final ObjectType PRIMITIVE_CLASS = new ObjectType("class", "primitive_class", "primitive_class");

    /**
     * Entity class.
     */
    private final String clazz;

    /**
     * Type code.
     */
    @NonNull
    private final String code;

    /**
     * Type name definition.
     */
    @NonNull
    private final Message2 nameDesc;

    /**
     * Constructor.
     *
     * @param clazz   entity class.
     * @param code    type code.
     * @param nameRes default name string resouce id.
     */
    protected ObjectType(@NonNull final String clazz, @NonNull final String code, final int nameRes) {
        // Resolves the name through the application. Building a type this way before
        // setApplication has run fails on a null application.
        this(clazz, code, getApplication().getString(nameRes));
    }

    /**
     * Constructor.
     *
     * @param clazz   entity class.
     * @param code    type code.
     * @param defName default name.
     */
    protected ObjectType(@NonNull final String clazz, @NonNull final String code, @NonNull final String defName) {
        // Types are registered per clazz. Within one clazz both the code and the resolved name
        // must be unique; other clazzes may reuse them.
        List<ObjectType> list = type2list.get(clazz);
        if (null == list) {
            list = new ArrayList<>();
            type2list.put(clazz, list);
        } else {
            for (ObjectType t : list) {
                if (t.code.equals(code)) {
                    throw new IllegalArgumentException("Duplicate code: " + code + ", name=" + defName);
                }
                if (DrawableFactory.resolve(t.getNameDesc()).equals(defName)) {
                    throw new IllegalArgumentException("Duplicate name: " + defName + ", code=" + code);
                }
            }
        }

        // noinspection ConstantConditions
        this.clazz = clazz;
        // noinspection ConstantConditions
        this.code = code;
        this.nameDesc = Message2.of(defName);

        // Added only after every check passed, so a rejected type is never registered.
        list.add(this);
    }

    /**
     * Set application instance.
     *
     * @param application application instance.
     */
    public static void setApplication(@NonNull final YoApplication application) {
        ObjectType.application = application;

        protocal = application.getVersionName() + "://";
    }

    /**
     * Method to get application instance.
     *
     * @return application instance.
     */
    protected static YoApplication getApplication() {
        return ObjectType.application;
    }

    /**
     * Method to get the list of types registered under given class.
     *
     * @param clazz object type class.
     * @param <T>   A sub-class of <code>ObjectType</code>.
     * @return type list of given class, empty if none registered.
     */
    @NonNull
    public static <T extends ObjectType> List<T> listByClass(final String clazz) {
        // Returns a new list, so callers cannot change the registry. The unchecked cast only fails
        // later, when an element is used as the wrong subtype.
        final List<ObjectType> list = type2list.get(clazz);
        if (null == list) {
            return new ArrayList<>();
        }

        final List<T> iteratorList = new ArrayList<>();
        for (ObjectType t : list) {
            //noinspection unchecked
            iteratorList.add((T) t);
        }

        return iteratorList;
    }

    /**
     * Lookup type by code.
     *
     * @param clazz type class.
     * @param code  type code, or a type instance.
     * @param <T>   expected type.
     * @return type.
     */
    @Nullable
    protected static <T extends ObjectType> T find(@NonNull final String clazz, @Nullable final Object code) {
        // Accepts either a type instance or a string code; anything else gives null.
        if (null == code) {
            return null;
        }

        final List<ObjectType> list = type2list.get(clazz);
        if (null == list) {
            return null;
        }

        // if code is a type.
        if (ObjectType.class.isInstance(code)) {
            // A type instance is returned only if its clazz matches. It is not checked against the
            // registry.
            final ObjectType t = (ObjectType) code;
            //noinspection unchecked
            return ObjectUtils.equalsLoosely(t.clazz, clazz) ? (T) t : null;
        }

        if (!String.class.isInstance(code)) {
            return null;
        }

        final String c = (String) code;
        // The first type registered with a matching code wins.
        for (ObjectType t : type2list.get(clazz)) {
            //noinspection unchecked
            if (ObjectUtils.equalsLoosely(t.code, c)) {
                return (T) t;
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public String getClazz() {
        return this.clazz;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public final String getCode() {
        return this.code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Message2 getNameDesc() {
        return nameDesc;
    }

    @Override
    public final int hashCode() {
        // Identity is clazz plus code; the name is not part of it.
        return this.clazz.hashCode() * 31 + this.code.hashCode();
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (null == o) {
            return false;
        }
        if (!ObjectType.class.isInstance(o)) {
            return false;
        }

        final ObjectType type = (ObjectType) o;
        // Any ObjectType subclass with the same clazz and code is equal to this one.
        return this.clazz.equals(type.clazz) && this.code.equals(type.code);
    }

    @Override
    public String toString() {
        return protocal + this.clazz + "/" + this.code;
    }
}
