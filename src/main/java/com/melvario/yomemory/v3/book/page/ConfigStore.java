/*
 * Holds a book's class definitions, addon definitions and per-class object summaries in keyed
 * maps, and derives flat lists from them on demand. Every getter and mutator first calls init,
 * which under the write lock builds the lists once, hands each definition its map key, and
 * requires each summary to sit under a key matching its name. After that, setClasses,
 * setAddonInfos and addAddons change the maps and replace the matching list. The maps stay the
 * source and the lists are rebuilt from them.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.context.BookMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.db.BaseObjectTable;
import org.melvario.model.ClassDefine;
import org.melvario.addon.AddonDefine;
import org.melvario.mvc.Named;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

public abstract class ConfigStore extends BookMeta implements Named {

    /**
     * Keyed by class code, so a later definition with the same code replaces the earlier one.
     */
    @NonNull
    // <class-code, ClassDefine>
    Map<String, ClassDefine> clazz = new HashMap<>();

    // <class-name, list<BookMeta.Summary>>
    Map<String, List<BookMeta.Summary>> object = new HashMap<>();

    /**
     * Transient fields are skipped by Java serialization and, by default, by Gson, so after
     * parsing these are null until init or a subclass fills them.
     */
    transient List<ClassDefine> allClass = null;
    transient List<BookMeta.Summary> allObject = null;

    @NonNull
    private Map<String, AddonDefine> addon = new HashMap<>();

    private transient List<AddonDefine> allAddon = null;

    /**
     * Once true, init returns at once and nothing here resets it, so later map changes must
     * rebuild their list themselves, as the setters do.
     */
    private transient boolean constructed = false;

    /**
     * Protected so subclasses can guard their own state with the same lock.
     */
    protected transient ReadWriteLock lock = new ReentrantReadWriteLock();

    //  ======================  implement methods  ====================================//

    @Override
    public Collection<Summary> getAddonInfos() {
        // The addon infos exposed here are the object summaries, not the AddonDefine entries.
        return getAllObject();
    }

    @Override
    @NonNull
    public List<AddonDefine> getAddons() {
        init();
        return allAddon;
    }

    @Override
    @NonNull
    public List<ClassDefine> getClasses() {
        init();
        return allClass;
    }

    public List<BookMeta.Summary> getAllObject() {

        init();

        return allObject;
    }

    protected void init() {

        lock.writeLock().lock();
        try {
            // Returning inside the try still runs the finally block, so the lock is released.
            if (constructed) return;

            allAddon = new ArrayList<>(addon.size());
            for (Map.Entry<String, AddonDefine> entry : addon.entrySet()) {
                final String code = entry.getKey();
                AddonDefine ta = entry.getValue();
                // Each addon receives its own map key before it is listed.
                ta.accept(code);
                allAddon.add(ta);
            }

            // A list that is already present, for example one filled by a subclass, is kept and
            // appended to rather than replaced.
            if (allClass == null) {
                allClass = new ArrayList<>();
            }
            if (!CollectionUtils.isEmpty(clazz)) {
                for (Map.Entry<String, ClassDefine> entry : clazz.entrySet()) {
                    final String code = entry.getKey();
                    final ClassDefine ta = entry.getValue();
                    ta.accept(code);
                    allClass.add(ta);
                }
            }
            if (allObject == null) {
                allObject = new ArrayList<>();
            }
            if (!CollectionUtils.isEmpty(object)) {
                for (Map.Entry<String, List<BookMeta.Summary>> entry : object.entrySet()) {
                    for (BookMeta.Summary summary : entry.getValue()) {
                        // A summary under key "Tag" must have a name loosely equal to "Tag".
                        // Otherwise init throws and constructed stays false.
                        if (!ObjectUtils.equalsLoosely(entry.getKey(), summary.getName())) {
                            throw new IllegalArgumentException("init object class not correct. " +
                                    "folder=" + entry.getKey() +
                                    ", class=" + summary.getName());
                        }
                        allObject.add(summary);
                    }
                }
            }
            constructed = true;
        } finally {
            lock.writeLock().unlock();
        }
    }


    @Override
    public void setClasses(@NonNull final List<ClassDefine> classDefines) {
        init();
        for (ClassDefine classDefine : classDefines) {
            final String classCode = classDefine.getCode();
            clazz.put(classCode, classDefine);
        }
        // Rebuilt from the map values, so when a code is given twice only the last definition is
        // kept.
        allClass = new ArrayList<>(clazz.values());
    }

    @Override
    protected void setAddonInfos(@NonNull final Collection<Summary> objectInfos) {
        init();
        // LinkedHashMap keeps classes and objects in the order they are first seen: existing
        // entries first, then new ones.
        final Map<String, Map<String, Summary>> objectMap = new LinkedHashMap<>();
        for (Map.Entry<String, List<BookMeta.Summary>> entry : object.entrySet()) {
            final String clazz = entry.getKey();
            Map<String, Summary> classObjMap = objectMap.get(clazz);
            if (classObjMap == null) {
                classObjMap = new LinkedHashMap<>();
                objectMap.put(clazz, classObjMap);
            }
            for (Summary summary : entry.getValue()) {
                // Unlike init, a summary filed under the wrong class is dropped here without an
                // error.
                if (!ObjectUtils.equalsLoosely(clazz, summary.getName())) {
                    continue;
                }
                // Within a class, summaries are keyed by their objGid attribute, so a later
                // summary with the same gid replaces an earlier one.
                classObjMap.put(summary.getAttributes().get(BaseObjectTable.objGid.name), summary);
            }
        }

        for (Summary objectInfo : objectInfos) {
            final String clazz = objectInfo.getName();
            Map<String, Summary> classObjMap = objectMap.get(clazz);
            if (classObjMap == null) {
                classObjMap = new LinkedHashMap<>();
                objectMap.put(clazz, classObjMap);
            }
            // Incoming summaries override existing ones with the same class and gid. For example,
            // an existing Tag with gid "7" and an incoming Tag with gid "7" leave only the
            // incoming one, still in the original position.
            classObjMap.put(objectInfo.getAttributes().get(BaseObjectTable.objGid.name), objectInfo);
        }

        // The object map and allObject are both rebuilt here.
        object.clear();
        // allObject becomes the concatenation of every class's summaries in map order.
        allObject = new ArrayList<>();
        for (Map.Entry<String, Map<String, Summary>> entry : objectMap.entrySet()) {
            final List<BookMeta.Summary> values;
            values = new ArrayList<>(entry.getValue().values());
            object.put(entry.getKey(), values);
            allObject.addAll(values);
        }
    }

    protected void addAddons(@NonNull final List<AddonDefine> addons) {
        init();
        for (AddonDefine addon : addons) {
            this.addon.put(addon.getCode(), addon);
        }
        // Same rule as setClasses: one addon per code, the last one wins.
        allAddon = new ArrayList<>(this.addon.values());
    }

}
